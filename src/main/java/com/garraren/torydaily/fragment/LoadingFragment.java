/*
 * Shows a loading page by inflating fragment_loading; the view is returned unattached because the
 * fragment manager adds it to the container itself.
 */
package com.garraren.torydaily.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellazo.torydaily.R;

/**
 * Page shown by the content pager while a post without its template is fetched; the pager then
 * replaces it by the post's own page.
 */
public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loading, container, false);
	}
}

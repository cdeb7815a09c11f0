/*
 * Shows the shop page in a WebView, its address built by filling the shop_url format with base_url
 * and base_path.
 */
package com.garraren.torydaily.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellazo.torydaily.R;

/**
 * Shop tab: the shop site in a WebView, links staying inside it.
 */
public class ShopFragment extends Fragment {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shop, container, false);
		WebView webView = (WebView) v.findViewById(R.id.webView);
		// Any WebViewClient set here keeps followed links loading in this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		// WebView leaves JavaScript off unless told otherwise.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.shop_url, getString(R.string.base_url), getString(R.string.base_path)));
		return v;
	}
}

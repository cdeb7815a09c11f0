/*
 * Shows the favorites screen, putting the activity_favorite layout into the BaseActivity frame
 * through setInternalContentView.
 */
package com.garraren.torydaily.activity;

import android.os.Bundle;

import com.garraren.torydaily.BaseActivity;
import com.vellazo.torydaily.R;

public class FavoriteActivity extends BaseActivity {
	
	// = Base Activity =
	// =================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_favorite);
	}
}

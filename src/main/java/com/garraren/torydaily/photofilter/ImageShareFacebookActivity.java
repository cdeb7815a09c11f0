/*
 * Lets the user edit a caption and post the shared image to Facebook through SharingManager, then
 * closes once a FacebookToActivityCommmunicator callback reports back. onCreate wires a live
 * character counter and the post button. A click hides the keyboard, locks the form behind the
 * progress bar and hands the text and this activity to SharingManager. Each callback hides the
 * progress bar, shows a toast and finishes the activity.
 */
package com.garraren.torydaily.photofilter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.photofilter.utils.Global;
import com.garraren.torydaily.share.SharingManager;
import com.vellazo.torydaily.R;

public class ImageShareFacebookActivity extends BaseActivity implements FacebookToActivityCommmunicator{

	private EditText mFacebookMessage;
	private TextView mFacebookSize;
	private ProgressBar progressBar;

	private Button postButton;
	
	private SharingManager sharingManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  		  
		  setContentView(R.layout.activity_image_share_facebook);
		  
		  
		  mFacebookMessage = (EditText) findViewById(R.id.fb_post_editview);
		  mFacebookSize = (TextView) findViewById(R.id.fb_charactors_textview);
		  // Shows 140 minus the current length, so 10 typed characters read 130. Nothing caps the
		  // input, so the count goes negative past 140.
		  mFacebookSize.setText((140 - mFacebookMessage.length()) + "");
		  
		  sharingManager = new SharingManager();

		  mFacebookMessage
		  .addTextChangedListener(new TextWatcher() {
		   public void beforeTextChanged(CharSequence s,
		     int start, int count, int after) {
		    // this space intentionally left blank
		   }
		   public void onTextChanged(CharSequence s,
		     int start, int before, int count) {
		    // Recomputed from the whole text on every edit rather than from the changed range, so
		    // pasted or deleted blocks still give the right count.
		    String charsLeft = "" + (140 - s.length());
		    mFacebookSize.setText(charsLeft);
		    
		   }
		   public void afterTextChanged(Editable s) {
		    // this one too
		   }
		  });
		  
		  postButton = (Button) findViewById(R.id.fb_image_upload_button);
		  postButton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   facebookButtonClicked();

		   }
		  });

		  // Setting the default caption fires the watcher added above, so the counter already
		  // reflects it. The watcher must be registered before this line for that to happen.
		  mFacebookMessage.setText(Global.SHARE_IMAGE_TEXT_FACEBOOK);
		  
		  progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		  // Must run after progressBar and postButton are looked up, because showProgressBar
		  // touches the progress bar, the text field and the button.
		  showProgressBar(false);
	}
	
	 @Override
	protected boolean shouldShowActionBar() {
		return false;
	}

	protected void facebookButtonClicked() {
		try {
			// Hiding the keyboard is best effort: any failure is swallowed so the post still goes
			// out.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mFacebookMessage.getWindowToken(), 0);
		} catch (Exception e) {
			// nothing
		}
	
		showProgressBar(true);
		String shareText = mFacebookMessage.getText().toString();
			
		// This activity is passed as the callback target. The form stays disabled until one of the
		// callback methods below runs.
		sharingManager.shareImageOnFacebook(this, shareText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	//from FacebookToActivityCommmunicator
	///////////////////////////////////////////////

	public void authenticatedForPhotoUplod(){
		showProgressBar(false);
		finish();
		Toast.makeText(getApplicationContext(), "Couldn't grant the permission", Toast.LENGTH_SHORT).show();
	}

	public void authenticateFailedForPhotoUpload(){
		showProgressBar(false);
		Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
		finish();
	}

	public void photoUploadFinished(boolean success, String message) {
		showProgressBar(false);
		String alertMsg;
		if (success) {
			alertMsg = "Shared";
		} else {
			alertMsg = "Sorry: " + message;
		}
		Toast.makeText(getApplicationContext(), alertMsg, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	private void showProgressBar(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		// Disabling the field and the button while busy stops a second post from starting during
		// an upload.
		mFacebookMessage.setEnabled(!show);
		postButton.setEnabled(!show);
	}
}

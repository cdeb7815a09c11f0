/*
 * Shows the framed photo stored in the application object and offers share, save, start over, home
 * and back. On creation, a background thread caches that photo under a fixed name, and a layout
 * listener sizes the image view as a square that fits between the buttons. Save runs on its own
 * thread behind a progress dialog that the UI thread dismisses when saving ends. Share opens a
 * dialog through SharingManager, which is kept in sharingTask so repeated taps do not stack
 * dialogs and which is dismissed in onDestroy.
 */
package com.garraren.torydaily.photofilter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.MainActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.photofilter.utils.Global;
import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.garraren.torydaily.share.SharingManager;
import com.vellazo.torydaily.R;

/**
 *	Image Share Activity
 */
public class ImageShareActivity extends BaseActivity implements FacebookToActivityCommmunicator {
	
	private ImageView 			mFramedImageView;
	private RelativeLayout     	itemsContainer;
	private ImageButton			backBtn;
	private ImageButton			shareBtn;
	private ImageButton			saveBtn;
	private ImageButton			startOverBtn;
	private ImageButton			homeBtn;
	
	/**
	 * Set by showProgressDialog. It stays null if save is never tapped.
	 */
	private ProgressDialog		progressDialog;
	private SharingManager		sharingManager;
	/**
	 * Most recent sharing dialog, null until share is first tapped.
	 */
	private SharingManager.SharingTask	sharingTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_image_share );
		
		sharingManager = new SharingManager();

		itemsContainer		= (RelativeLayout)findViewById(R.id.share_items_container);
		mFramedImageView	= (ImageView)findViewById(R.id.framed_image);
		backBtn				= (ImageButton)findViewById(R.id.top_bar_back_btn);
		shareBtn			= (ImageButton)findViewById(R.id.btn_image_share);
		saveBtn				= (ImageButton)findViewById(R.id.btn_image_save);
		startOverBtn		= (ImageButton)findViewById(R.id.btn_image_start_over);
		homeBtn				= (ImageButton)findViewById(R.id.btn_image_home);
		
		// Read once here for the cache and the view. Save reads the application's photo again when
		// it runs.
		final Bitmap framedBitmap = ((ToryDailyApp)getApplication()).getFramedPhoto();
		
		//- Image caching
		Thread t = new Thread(){
			public void run(){
				// Caches under Global.PROCESSED_IMAGE_SAVE_NAME, and the result is ignored.
				ImageUtil.saveImage(framedBitmap, ImageShareActivity.this, Global.PROCESSED_IMAGE_SAVE_NAME, false, true);
			}
		};
		t.setDaemon(true);
		t.start();
        
		//- Setting image to view
		mFramedImageView.setImageBitmap(framedBitmap);
		
		//- Set click listeners
		backBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		startOverBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
	
		
		
		// Resize the image once the container has been laid out
		ViewTreeObserver vto = itemsContainer.getViewTreeObserver();
	    // The listener is never removed, so it runs on every layout pass. The adjust method skips
	    // work when the sizes are already set.
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustViewItemsWithDeviceWidthAndHeight();
			}
		});
	    
	    // Track page view
        EasyTracker.getTracker().sendView("/Camera/ShareImage");
	}

	@Override
	protected boolean shouldShowActionBar(){
    	return false;
    }
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		// Common sharing dialog
		if(v == shareBtn){
			// A new dialog is opened only when none exists or the last one has closed.
			if(sharingTask == null || (sharingTask != null && !sharingTask.isShowing())){
				sharingTask = sharingManager.shareImage(this, itemsContainer);
			}
			
		// Save image
		} else if(v == saveBtn){
			Thread t = new Thread() {
				public void run() {
					// Photo and name are fetched at save time from the application object, as last
					// stored by the frame screen.
					Bitmap framedBitmap	= ((ToryDailyApp)getApplication()).getFramedPhoto();
					String saveName 	= ((ToryDailyApp)getApplication()).getImageSaveName();					
					final boolean saved = ImageUtil.saveImage(framedBitmap, ImageShareActivity.this, saveName, false, false);
					
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							dismissProgressDialog();
							Toast.makeText(getApplicationContext(), saved ? Global.MSG_IMAGE_SAVED_TO_GALLERY
									: "Your image could not be saved.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			};

			t.setDaemon(true);
			t.start();
			// The worker's dismissal is posted to the UI thread's queue and cannot run before this
			// handler returns, so the dialog is always shown before it is dismissed.
			showProgressDialog();
			
			// Track button clicks
			EasyTracker.getTracker().sendEvent("ShareImage", "Save", "", (long)-1);
			
		// Start over
		} else if(v == startOverBtn){
			Intent intent = new Intent(this, ImageCaptureActivity.class);
			// CLEAR_TOP returns to an existing capture screen in the task and finishes the screens
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_on_finish, R.anim.slide_out_on_finish);
			
			// Track button clicks
			EasyTracker.getTracker().sendEvent("ShareImage", "StartOver", "", (long)-1);
			
		// Home
		} else if(v == homeBtn){
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_on_finish, R.anim.slide_out_on_finish);
			
			// Track button clicks
			EasyTracker.getTracker().sendEvent("ShareImage", "Home", "", (long)-1);
			
		// Top bar back button
		} else if(v == backBtn){
			// Track button clicks
	        EasyTracker.getTracker().sendEvent("ShareImage", "Back", "", (long)-1);
	        
			finish();
			overridePendingTransition(R.anim.slide_in_on_finish, R.anim.slide_out_on_finish);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(sharingTask != null){
			sharingTask.dismiss();
		}
	}
	
	/**
	 * Example: with a 480x700 container and 60-pixel buttons, margin = 32 and imageSize = 700 -
	 * 240 - 96 = 364. Since 364 + 64 <= 480, it is kept. With a width of 360, margin = 24,
	 * imageSize = 388, and 388 + 48 > 360, so it becomes 360 - 48 = 312.
	 */
	private void adjustViewItemsWithDeviceWidthAndHeight() {
		int containerWidth	= itemsContainer.getWidth();
		int containerheight	= itemsContainer.getHeight();
		int buttonHeight    = shareBtn.getHeight();
		
		// Before the first layout these sizes are zero, and nothing is changed then.
		if(containerheight > 0 && containerWidth > 0 && buttonHeight > 0){
			int margin = containerWidth / 15;
			int imageSize = containerheight - (buttonHeight * 4) - (margin * 3);
			if(imageSize + (margin * 2) > containerWidth){
				imageSize = containerWidth - (margin * 2);
			}
			
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)mFramedImageView.getLayoutParams();
			// Sizes already set are not set again: setLayoutParams asks for a layout pass, which calls this again.
			if (lParams.width == imageSize && lParams.topMargin == margin) return;
			lParams.width = imageSize;
			// Height follows width, so the image is square.
			lParams.height = lParams.width;
			lParams.topMargin = margin;
			lParams.bottomMargin = margin;
			mFramedImageView.setLayoutParams(lParams);
		}
	}

	
	/*=========================================
	 * FacebookToActivityCommmunicator implementation
	 ========================================*/

	
	@Override
	public void authenticatedForPhotoUplod() {
		// Go to facebook sharing page
		Intent intent = new Intent(getApplicationContext(), ImageShareFacebookActivity.class);
        // Opens the Facebook sharing screen with no extras in the intent.
        startActivity(intent);
	}

	/**
	 * Failed authentication and finished uploads need no action on this screen.
	 */
	@Override
	public void authenticateFailedForPhotoUpload() {
	}

	@Override
	public void photoUploadFinished(boolean success, String message) {
	}

	
	
	/*=====================================
	 * Progress Dialog
	 =====================================*/
	
	
	private void showProgressDialog(){
		// Indeterminate and with no title. The user dismisses nothing; the save worker ends it.
		progressDialog = ProgressDialog.show(this, null, "Saving image...", true);
	}
	
	private void dismissProgressDialog(){
		// The null check covers the case where no dialog was ever shown.
		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}
	
}

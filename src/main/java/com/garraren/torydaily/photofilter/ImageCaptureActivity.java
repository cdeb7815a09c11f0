/*
 * Shows a portrait camera preview masked to a square, captures a photo, crops it to a centred
 * square, rotates it (mirroring it for the front camera), scales it to 640 by 640 and passes it to
 * ImageFilterActivity through the application object; a picked gallery image instead goes to
 * ImageCropActivity as a URI string. A one-shot layout listener measures the bars, sizes the masks
 * and opens the camera. Opening runs createInterfaceAndSwitchCameraAsNeeded, createCameraInterface
 * and getCameraInstance, which store the chosen preview and picture sizes that adjustPreviewView
 * and mPicture later read. The camera is released in onStop and reopened in onStart.
 */
package com.garraren.torydaily.photofilter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.photofilter.utils.CameraPreview;
import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.garraren.torydaily.photofilter.utils.Global;
import com.vellazo.torydaily.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ImageCaptureActivity extends BaseActivity {
	private RelativeLayout cameraPreview = null;
	private RelativeLayout mainLayout = null;
	private ImageButton captureButton = null;
	private ImageButton btnSwitchCameraFrontBack = null;
	private ImageButton btnOpenPhotoLibrary = null;
	private ImageButton btnCloseCamera = null;
	private ImageView cameraPreviewTopOverlay = null;
	private ImageView cameraPreviewBottomOverlay = null;
	private ImageView cameraPreviewLeftOverlay = null;
	private ImageView cameraPreviewRightOverlay = null;

	/**
	 * The open camera, or null when none is open; createCameraInterface and onStop release it
	 * before dropping the reference.
	 */
	private Camera mCamera = null;
	private CameraPreview mPreview = null;
	private RelativeLayout topToolBar;
	private RelativeLayout bottomToolBar;
	/**
	 * Output size of every captured image, and also the size a picture size must exceed in both
	 * width and height to be chosen by ratio.
	 */
	private int CAP_IMAGE_WIDTH = 640;
	private int CAP_IMAGE_HEIGHT = 640;
	private int verticalCameraOverlayWidth = 0;
	private int horizontalCameraOverlayHeight = 0;
	private int deviceWidth;
	private int deviceHeight;
	/**
	 * Preview and picture sizes chosen in getCameraInstance, in the camera's own width-by-height
	 * terms; they are reset to 0 each time a camera opens and drive adjustPreviewView and the crop
	 * in mPicture.
	 */
	private int prevWidth;
	private int prevHeight;
	private int picWidth;
	private int picHeight;
	private int statusBarHeight = 0;
	private int topToolBarHeight = 0;
	private int bottomToolBarHeight = 0;
	private int cameraPreviewContainerHeight = 0;
	/**
	 * Set after a successful open and cleared in onStop, so onStart and the layout listener open
	 * the camera only when none is in use.
	 */
	private boolean isCameraInitialized = false;
	private boolean doesCameraSupportAutoFocusFeature = false;
	/**
	 * Holds which camera is open now; getCameraInstance reads it to pick the other one, so setting
	 * it to true before a call asks for the back camera on devices with both.
	 */
	private boolean isActiveCameraFront = false;
	private FrameLayout cameraPreviewContainer = null;

	/**
	 * Becomes true once calculateViewComponentsDimentions has run; until then onStart and
	 * adjustPreviewView do nothing.
	 */
	private boolean isDimentionsCalculated = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mainLayout =  (RelativeLayout) this.getLayoutInflater().inflate(R.layout.activity_image_capture, null);
		setContentView(mainLayout);
		
		cameraPreviewContainer = (FrameLayout) this.findViewById(R.id.camera_preview_container);
		cameraPreview = (RelativeLayout) this.findViewById(R.id.camera_preview);
		topToolBar = (RelativeLayout) findViewById(R.id.capture_image_top_bar);
		bottomToolBar = (RelativeLayout) findViewById(R.id.capture_image_tool_bar);
		cameraPreviewTopOverlay = (ImageView) findViewById(R.id.camera_preview_top_overlay);
		cameraPreviewBottomOverlay = (ImageView) findViewById(R.id.camera_preview_bottom_overlay);
		cameraPreviewLeftOverlay = (ImageView) findViewById(R.id.camera_preview_left_overlay);
		cameraPreviewRightOverlay = (ImageView) findViewById(R.id.action_camera);
		Display display = getWindowManager().getDefaultDisplay();
		deviceWidth = display.getWidth();
		deviceHeight = display.getHeight();
		// A first value, replaced by the container's measured height once layout is done.
		cameraPreviewContainerHeight = deviceHeight;

		captureButton = (ImageButton) this.findViewById(R.id.button_capture);
		captureButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.gc();
						// get an image from the camera
						if (doesCameraSupportAutoFocusFeature) {
							mCamera.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									mCamera.takePicture(null, null, mPicture);
								}
							});
						} else {
							mCamera.takePicture(null, null, mPicture);
						}
					}
				}
				);

		btnSwitchCameraFrontBack = (ImageButton) this.findViewById(R.id.btn_switch_camera);
		btnSwitchCameraFrontBack.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createInterfaceAndSwitchCameraAsNeeded();
					}
				}
				);
		// Stays hidden until getCameraInstance finds both a back and a front camera feature.
		btnSwitchCameraFrontBack.setVisibility(View.GONE);

		btnOpenPhotoLibrary = (ImageButton) this.findViewById(R.id.button_image_library);
		btnOpenPhotoLibrary.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openImageGallery();
					}
				}
				);

		btnCloseCamera = (ImageButton) this.findViewById(R.id.button_close);
		btnCloseCamera.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cameraCloseButtonClicked();
					}
				}
				);

		isDimentionsCalculated = false;
		ViewTreeObserver observer = mainLayout.getViewTreeObserver();
	    // The listener runs once after the first layout pass and then removes itself; bar heights
	    // are 0 before layout, and the masks and preview size depend on them.
	    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	calculateViewComponentsDimentions();
	        	setCameraOverlayDimentions();
				if (!isCameraInitialized && isDimentionsCalculated) {
					isActiveCameraFront = true;
					createInterfaceAndSwitchCameraAsNeeded();
				}
	            mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
	    });

		// Setup activities for Google Analytics
		EasyTracker.getTracker().sendView("/camera");
		EasyTracker.getTracker().sendView("/Camera/CameraUI");
	}

	@Override
	protected boolean shouldShowActionBar() {
		return false;
	}

	// Opens the camera once the layout dimensions are known
	@Override
	protected void onStart() {
		super.onStart();
		// On the first start the dimensions are not yet known, so the layout listener opens the
		// camera instead; on later starts, after onStop released it, this reopens it.
		if (!isCameraInitialized && isDimentionsCalculated) {
			isActiveCameraFront = true;
			createInterfaceAndSwitchCameraAsNeeded();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The camera is released so that other apps can use it; onStart opens it again.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		isCameraInitialized = false;
		System.gc();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		cameraPreview.removeAllViews();
		mPreview = null;
		System.gc();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The request code passed by openImageGallery. A cancelled pick or a null result does
		// nothing.
		case Global.PICK_PHOTO_FROM_GALLERY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Only the URI travels, as a string extra; no bitmap is decoded here.
					Uri selectedImageUri = data.getData();
					Intent intent = new Intent(getApplicationContext(), ImageCropActivity.class);
					intent.putExtra(Global.ACTIVITY_EXTRA_SELECTED_GALLERY_IMAGE_STR, selectedImageUri.toString());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_on_start, R.anim.slide_out_on_start);

					EasyTracker.getTracker().sendEvent("CameraUI", "SelectImage", "ImageGallery", -1L);
				}
			}
			break;
		}
	}

	/**
	 * Handles the JPEG bytes from takePicture; the crop offsets use picWidth and picHeight, so
	 * they assume the decoded image has the picture size set in getCameraInstance.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if ((data != null) && (data.length > 0)) {
				Display display = getWindowManager().getDefaultDisplay(); 
				int rotation = 0; 
				// Maps screen rotation to the turn applied to the captured image; upright portrait
				// (ROTATION_0) gets 90 degrees, matching the 90 degrees given to
				// setDisplayOrientation for the preview.
				switch (display.getRotation()) { 
				case Surface.ROTATION_0: rotation = 90; break; 
				case Surface.ROTATION_90: rotation = 0; break; 
				case Surface.ROTATION_180: rotation = 270; break; 
				case Surface.ROTATION_270: rotation = 180; break;
				default: break;
				}
				try {
					// Compensate when the display reports a non-default orientation
					if (display.getOrientation() != Surface.ROTATION_0) {
						rotation -= 90;
					}
				}
				catch (Exception e) {
					// Don't do anything
				};

				// Rotation and mirroring are applied by createBitmap below in the same pass as the
				// crop.
				Matrix mat = new Matrix();
				mat.postRotate(rotation);
				if (isActiveCameraFront) {
					// When it is front camera, the preview is mirror image, the captured image should also be a mirror image, just like a "selfie" aspect.
					mat.preScale(-1, 1);			
				}

				// Ratios are height over width, and the picture is first trimmed to the preview's
				// ratio: a 1280x720 preview (0.5625) and a 2048x1536 picture (0.75) keep width
				// 2048 and trim height to 2048*0.5625=1152.
				float previewRatio = ((float)prevHeight/(float)prevWidth);
				float picRatio = ((float)picHeight/(float)picWidth);

				int adjestedWidth = picWidth;
				int adjestedHeight = picHeight;
				if (previewRatio > picRatio) {
					adjestedWidth = (int) ((float)picHeight/previewRatio);
				}
				else {
					adjestedHeight = (int)((float)picWidth * previewRatio);
				}

				// The image will be cropped in a square shape
				int croppedWidth = adjestedWidth;
				int croppedHeight = adjestedHeight;
				// The shorter side becomes the square side; for 2048x1152 that is 1152.
				if (adjestedWidth>adjestedHeight) {
					croppedWidth = adjestedHeight;
				}
				else {
					croppedHeight = adjestedWidth;
				}

				// Centres the square in the full picture: (2048-1152)/2=448 across and
				// (1536-1152)/2=192 down.
				int pointX = (picWidth - croppedWidth)/2;
				int pointY = (picHeight - croppedHeight)/2;

				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // The matrix turns and, for the front camera, mirrors the 1152x1152 region with
                // filtering; the result is then scaled to 640x640 whatever its side.
                Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, pointX, pointY, croppedWidth, croppedHeight, mat, true);
	            Bitmap resizedBitmap = Bitmap.createScaledBitmap(cropedBitmap, CAP_IMAGE_WIDTH, CAP_IMAGE_HEIGHT, true);

				// Only the final bitmap is kept; the decoded and cropped ones go to
				// ImageUtil.disposeBitmap once resizedBitmap exists.
				ImageUtil.disposeBitmap(bitmap);
				ImageUtil.disposeBitmap(cropedBitmap);

				// Start Filter activity from here
                startImageFilterActivity(resizedBitmap);
                EasyTracker.getTracker().sendEvent("CameraUI", "SelectImage", "CapturePhoto", -1L);
			}
			else {
				// Error when capture image
				AlertDialog.Builder alertbox = new AlertDialog.Builder(ImageCaptureActivity.this);
				alertbox.setTitle(Global.MSG_CAMERA_STOPED_WORKIN_TITLE);
				alertbox.setMessage(Global.MSG_CAMERA_STOPED_WORKIN_MSG);

				alertbox.setNeutralButton(Global.MSG_CAMERA_STOPED_WORKIN_CANCEL_BTN, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertbox.show();
			}
		}
	};
	
	/**
	 * The bitmap is handed to the application object through setCapturedPhoto rather than put in
	 * the Intent, so ImageFilterActivity is started with no extras.
	 */
	private void startImageFilterActivity(Bitmap bmp) {
        ToryDailyApp app = (ToryDailyApp) getApplication();
        app.setCapturedPhoto(bmp);
        Intent intent = new Intent(getApplicationContext(), ImageFilterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_on_start, R.anim.slide_out_on_start);
	}
	
	/**
	 * Opens the next camera; on success the preview box is resized to the new preview size, and on
	 * failure a dialog is shown whose button finishes the activity.
	 */
	private void createInterfaceAndSwitchCameraAsNeeded() {
		boolean success = createCameraInterface();
		if (success) {
			isCameraInitialized = true;
			adjustPreviewView();
		}
		else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(ImageCaptureActivity.this);
			alertbox.setTitle(Global.MSG_CAMERA_INITIALIZE_FAILED_TITLE);
			alertbox.setMessage(Global.MSG_CAMERA_INITIALIZE_FAILED_MSG);
			
			alertbox.setNeutralButton(Global.MSG_CAMERA_INITIALIZE_FAILED_CANCEL_BTN, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertbox.show();
		}
	}
	
	/**
	 * Sets the preview box height so it keeps the preview's ratio across the full screen width,
	 * with width and height swapped because the preview is turned 90 degrees: a 640x480 preview on
	 * a 720-wide screen gives 640/480*720=960. A result of 0 or less leaves the layout unchanged.
	 */
	private void adjustPreviewView () {
		if (isDimentionsCalculated) {
			int previewHeight = (int) ((float)prevWidth/(float)prevHeight * deviceWidth);
			if (previewHeight > 0) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
				params.height = previewHeight;
				cameraPreview.setLayoutParams(params);
			}
		}
	}
	
	/*
	 * Method to create camera interface; returns the existance of camera as boolean.
	 */
	private boolean createCameraInterface() {
		boolean isCameraAvailable = false;
		// Create an instance of Camera
		cameraPreview.removeView(mPreview);
		// The old preview view is removed and the old camera released before a new camera is
		// opened. Any exception, or a null camera, makes this return false, which shows the
		// no-camera dialog.
		if (mCamera != null) {
			mCamera.release();
		}
		mCamera = null;
		
		try {
			mCamera = getCameraInstance(cameraPreview.getMeasuredWidth(), cameraPreview.getMeasuredHeight());
			if (mCamera != null) {
				// Create our Preview view and set it as the content of our activity.
				mPreview = null;
				// Inserted at index 0 so it is drawn beneath the layout's other children.
				mPreview = new CameraPreview(getApplicationContext(), mCamera);
				cameraPreview.addView(mPreview, 0);
				isCameraAvailable = true;
			}
		} 
		catch (Exception e) {
			// Nothing will happen
		}

		return isCameraAvailable;
	}
	
	private void cameraCloseButtonClicked() {
		finish();
	}

    /** A safe way to get an instance of the Camera object. */
	private Camera getCameraInstance(int screenSpaceWidth, int screenSpaceHeight) {
		Camera c = null;
		try {
			PackageManager pm = getApplicationContext().getPackageManager();
			// With both back and front features the switch button is shown and each call flips to
			// the other camera; with only one, that camera is used and the button stays hidden.
			if ((pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) && (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
				btnSwitchCameraFrontBack.setVisibility(View.VISIBLE);
				if (isActiveCameraFront) {
					c = Camera.open();
					isActiveCameraFront = false;
					btnSwitchCameraFrontBack.setImageResource(R.drawable.btn_photo_filter_camera_switch_back_front);
				}
				else {
					// Any non-null camera from openFrontFacingCamera, which falls back to the
					// default camera, marks the front as active.
					c = openFrontFacingCamera();
					if (c != null) {
						isActiveCameraFront = true;
						btnSwitchCameraFrontBack.setImageResource(R.drawable.btn_photo_filter_camera_switch_front_back);
					}
				}
			}
			else {
				btnSwitchCameraFrontBack.setVisibility(View.GONE);
				if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					c = Camera.open();
					isActiveCameraFront = false;
				}
				else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
					c = openFrontFacingCamera();
					if (c != null) {
						isActiveCameraFront = true;
					}
				}
				
			}
			if (c != null) {
				// Reset so sizes from the previous camera never carry over.
				prevWidth = prevHeight = picWidth = picHeight = 0;
				
				if (cameraPreviewContainerHeight <= 0) {
					cameraPreviewContainerHeight = deviceHeight;
				}
				
				// Target ratio of height to width, 3:4; preview and picture sizes are scored by
				// their absolute difference from it.
				float viewRatio = 0.75F;
				
				// Turns the preview 90 degrees for the portrait screen; the captured picture is
				// turned separately in mPicture.
				c.setDisplayOrientation(90);
				Camera.Parameters params = c.getParameters();
				
				boolean isProblemDevice = false;
				List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
				List<Camera.Size> supportedPicSizes = params.getSupportedPictureSizes();

				double mRatio = Double.MAX_VALUE;

				// LGE Nexus 4: use a picture size that is also a supported preview size
				String deviceName = getDeviceName();
				// For this one device name, preview and picture use the same size: a picture size
				// over 640 in both sides that is also a preview size, closest to the target ratio.
				// If none qualifies, isProblemDevice stays false and the general search runs.
				if (deviceName.equalsIgnoreCase("LGE Nexus 4")) {
					for (Camera.Size tmpPicSize : supportedPicSizes) {
		                float camRatio = (float)tmpPicSize.height / (float)tmpPicSize.width; 
		                if (Math.abs(viewRatio-camRatio) < mRatio) {
		            		if ((tmpPicSize.width > CAP_IMAGE_WIDTH) && (tmpPicSize.height > CAP_IMAGE_HEIGHT)) {
	                    		for (Camera.Size tmpPrevSize : supportedPreviewSizes) {
	                    			if ((tmpPicSize.width == tmpPrevSize.width) && (tmpPicSize.height == tmpPrevSize.height)) {
	                        			mRatio = Math.abs(viewRatio-camRatio);
				                		picWidth = prevWidth = tmpPicSize.width;
				                		picHeight = prevHeight = tmpPicSize.height;
				                		isProblemDevice = true;
	                    			}
	                	        }
		            		}
	                	}
	                }
				}
				
				if (!isProblemDevice) {
					// Select preview size to match view ratio.
					int bestW = 0;
					int bestH = 0;
					int maxW = 0;
					int maxH = 0;
					int maxArea = 0;

					// A preview size must cover more than a quarter of the screen area; on
					// 720x1280 (921600) it needs over 230400, so 640x480 (307200) passes and
					// 320x240 does not.
					int mPreviewArea = deviceWidth * deviceHeight;
					for (Camera.Size tmpSize : supportedPreviewSizes) {
						float camRatio = (float)tmpSize.height / (float)tmpSize.width;
						int tmpArea = tmpSize.width * tmpSize.height;
						
						Log.v("test", "viewRatio: " + viewRatio + " camRatio: " + camRatio + " pW: " + tmpSize.width + " pH: " + tmpSize.height);
						// Strict less-than keeps the first size among equally close ones.
						if ((Math.abs(viewRatio-camRatio) < mRatio) && (tmpArea > (mPreviewArea/4))) {
							bestW = tmpSize.width;
							bestH = tmpSize.height;
							mRatio = Math.abs(viewRatio-camRatio);
						}
						// Tracks the largest-area size as a fallback; a larger area means at least
						// one side is larger, so the first test is implied by the second.
						if (((maxW < tmpSize.width) || (maxH < tmpSize.height)) && (tmpArea > maxArea)) {
							maxW = tmpSize.width;
							maxH = tmpSize.height;
							maxArea = tmpArea;
						}
					}
					// No size passed both tests, so the largest one is used.
					if ((bestW == 0) || (bestH == 0)) {
						bestW = maxW;
						bestH = maxH;
					}

					prevWidth = bestW;
					prevHeight = bestH;

					// Select picture size to match view ratio.
					mRatio = Double.MAX_VALUE;
					bestW = 0;
					bestH = 0;
					maxW = 0;
					maxH = 0;
					maxArea = 0;
					for (Camera.Size tmpSize : supportedPicSizes) {
		                float camRatio = (float)tmpSize.height / (float)tmpSize.width; 
		                
		                Log.v("test", "viewRatio: " + viewRatio + " camRatio: " + camRatio + " picW: " + tmpSize.width + " picH: " + tmpSize.height);
		                
		                if (Math.abs(viewRatio-camRatio) < mRatio) {
		            		// Only sizes over 640 in both sides can be chosen by ratio; if none
		            		// exists the largest size is used below.
		            		if ((tmpSize.width > CAP_IMAGE_WIDTH) && (tmpSize.height > CAP_IMAGE_HEIGHT)) {
			                	bestW = tmpSize.width;
			                	bestH = tmpSize.height;
			                	mRatio = Math.abs(viewRatio-camRatio);
		            		}
	                	}
		                int tmpArea = tmpSize.width * tmpSize.height;
		                
		                if (((maxW < tmpSize.width) || (maxH < tmpSize.height)) && (tmpArea > maxArea)) {
							maxW = tmpSize.width;
							maxH = tmpSize.height;
							maxArea = tmpArea;
						}
					}
					if ((bestW == 0) || (bestH == 0)) {
						bestW = maxW;
						bestH = maxH;
					}

					picWidth = bestW;
					picHeight = bestH;
				}
				
				Log.v("test", "spW: " + prevWidth + " spH: " + prevHeight);
				Log.v("test", "pW: " + picWidth + " pH: " + picHeight);
				
				params.setPreviewSize(prevWidth, prevHeight);
				params.setPictureSize(picWidth, picHeight);
				
				// Checking if the camera supports auto-focus
				PackageManager packageManager = getPackageManager();
				// The flag is read by the capture button to decide whether to autofocus before
				// each shot.
				if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)){
					doesCameraSupportAutoFocusFeature = true;
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
				else {
					doesCameraSupportAutoFocusFeature = false;
				}
				
				// The platform asks for the preview to be stopped before its size is changed, so
				// parameters are applied between stop and start.
				c.stopPreview();
				c.setParameters(params);

				c.startPreview();
			}
		}
		catch (Exception e) {
			// Nothing will happen
		}
		return c;
	}

	/**
	 * Looks up the camera count, CameraInfo and its facing field by reflection, opens a camera
	 * whose facing is front, and falls back to Camera.open() when none opened or the lookup threw;
	 * a failing open in both places leaves null.
	 */
	private Camera openFrontFacingCamera()
	{
		int cameraCount = 0;
		Camera cam = null;
		Class<?> cameraClass;
		try {
			cameraClass = Class.forName("android.hardware.Camera");
			Object cameraInfo = null;
			Field facing = null;
			Method getCameraInfo = null;

			Method getNumberOfCameras = cameraClass.getMethod("getNumberOfCameras");
			if (getNumberOfCameras != null) {
				// The receiver is null because getNumberOfCameras is static.
				cameraCount = (Integer) getNumberOfCameras.invoke(null, null);
			}

			Class<?> cameraInfoClazz = Class.forName("android.hardware.Camera$CameraInfo");
			if (cameraInfoClazz != null) {
				cameraInfo = cameraInfoClazz.newInstance();
			}
			if (cameraInfo != null) {
				facing = cameraInfo.getClass().getField("facing");
			}

			// The same CameraInfo object is refilled by each getCameraInfo call in the loop.
			getCameraInfo = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClazz);

			if (getCameraInfo != null && cameraInfoClazz != null && facing != null) {
				for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
					getCameraInfo.invoke(null, camIdx, cameraInfo);
					// This API is reached by reflection, so on a platform without it one of the
					// caught exceptions ends the search.
					if (facing.getInt(cameraInfo) == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						try
						{
							Method cameraOpenMethod = cameraClass.getMethod("open", Integer.TYPE);
							if (cameraOpenMethod != null) {
								cam = (android.hardware.Camera) cameraOpenMethod.invoke(null, camIdx);
							}
						}
						catch (RuntimeException e)
						{
							// Do nothing
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) {
			// do nothing
		}
		catch (NoSuchMethodException e) {
			// do nothing
		}
		catch (NoSuchFieldException e) {
			// do nothing
		}
		catch (IllegalAccessException e) {
			// do nothing
		}
		catch (InvocationTargetException e) {
			// do nothing
		}
		catch (InstantiationException e) {
			// do nothing
		}
		catch (SecurityException e) {
			// do nothing
		}
		if (cam == null) {
			try {
				cam = android.hardware.Camera.open(); // Go with the default camera
			}
			catch(RuntimeException e) {
				// do nothing
			}
		}

		return cam;
	}
	
	/**
	 * Reads sizes that exist only after layout: the status bar height from the top of the visible
	 * frame, and the heights of the preview container and both bars.
	 */
	private void calculateViewComponentsDimentions () {
		Rect rect = new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		statusBarHeight = rect.top;

		cameraPreviewContainerHeight = cameraPreviewContainer.getHeight();

		topToolBarHeight = topToolBar.getHeight();
		bottomToolBarHeight = bottomToolBar.getHeight();
		
		isDimentionsCalculated = true;
	}
	
	/**
	 * Sizes masks that leave a square as wide as the screen by comparing the height left between
	 * bars with deviceWidth. With height 1280, status 50 and bars 100 and 200, 930 remains; on a
	 * 720-wide screen the top and bottom masks get (930-720)/2=105 each and the side masks are
	 * hidden.
	 */
	private void setCameraOverlayDimentions () {
		int previewHeight = deviceHeight -  statusBarHeight - topToolBarHeight - bottomToolBarHeight;
		horizontalCameraOverlayHeight = (previewHeight - deviceWidth)/2;
		verticalCameraOverlayWidth = (deviceWidth - previewHeight)/2;
		
		if (horizontalCameraOverlayHeight > 0) {
			verticalCameraOverlayWidth = 0;
			cameraPreviewLeftOverlay.setVisibility(View.GONE);
			cameraPreviewRightOverlay.setVisibility(View.GONE);
			
			ViewGroup.LayoutParams tolParam = cameraPreviewTopOverlay.getLayoutParams();
			tolParam.height = horizontalCameraOverlayHeight;
			cameraPreviewTopOverlay.setLayoutParams(tolParam);

			ViewGroup.LayoutParams bolParam = cameraPreviewBottomOverlay.getLayoutParams();
			bolParam.height = horizontalCameraOverlayHeight;
			cameraPreviewBottomOverlay.setLayoutParams(bolParam);
		}
		else if (verticalCameraOverlayWidth > 0) {
			horizontalCameraOverlayHeight = 0;
			cameraPreviewTopOverlay.setVisibility(View.GONE);
			cameraPreviewBottomOverlay.setVisibility(View.GONE);

			ViewGroup.LayoutParams lolParam = cameraPreviewLeftOverlay.getLayoutParams();
			lolParam.width = verticalCameraOverlayWidth;
			cameraPreviewLeftOverlay.setLayoutParams(lolParam);

			ViewGroup.LayoutParams rolParam = cameraPreviewRightOverlay.getLayoutParams();
			rolParam.width = verticalCameraOverlayWidth;
			cameraPreviewRightOverlay.setLayoutParams(rolParam);
		}
		else {
			cameraPreviewTopOverlay.setVisibility(View.GONE);
			cameraPreviewBottomOverlay.setVisibility(View.GONE);
			cameraPreviewLeftOverlay.setVisibility(View.GONE);
			cameraPreviewRightOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * The result comes back to onActivityResult under PICK_PHOTO_FROM_GALLERY_REQUEST_CODE.
	 */
	private void openImageGallery() {
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), Global.PICK_PHOTO_FROM_GALLERY_REQUEST_CODE);
	}
	
	/**
	 * Builds the name matched in getCameraInstance: the model alone when it already starts with
	 * the manufacturer, otherwise both joined by a space, so "abc" and "X1" give "Abc X1".
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
	}


	/**
	 * Upper-cases only the first character and keeps the rest; null or empty gives an empty
	 * string.
	 */
	private String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  } 
	}
}

/*
 * Loads a gallery picture in the background and shows it in a screen-wide square TouchManagerView
 * that takes the layout placeholder's place. On Next it stores the view's scaled and cropped
 * bitmap in the application and opens ImageFilterActivity. Until loading succeeds touchView is
 * null, so Next does nothing; a failed load shows a dialog whose button closes the screen.
 */
package com.garraren.torydaily.photofilter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.photofilter.utils.Global;
import com.garraren.torydaily.photofilter.utils.TouchManagerView;
import com.garraren.torydaily.photofilter.utils.Vector2D;
import com.vellazo.torydaily.R;

import java.io.InputStream;

/**
 * The picture picked from the gallery, moved and scaled by the user inside a screen-wide square.
 * Next keeps the square, at 640x640, as the captured photo and opens the filters.
 */
public class ImageCropActivity extends BaseActivity {
	/**
	 * The size the decode sampling keeps the picture's shorter side at or above.
	 */
	private static final int IMAGE_SIZE = 640;

	private View backBtn;
	private View nextBtn;
	private View progBar;
	private TouchManagerView touchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop);

		backBtn = findViewById(R.id.top_bar_back_btn);
		nextBtn = findViewById(R.id.top_bar_next_btn);
		progBar = findViewById(R.id.progBar);
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);

		Uri uri = Uri.parse(getIntent().getStringExtra(Global.ACTIVITY_EXTRA_SELECTED_GALLERY_IMAGE_STR));
		new LoadImageTask().execute(uri);
	}

	@Override
	protected boolean shouldShowActionBar() {
		// The layout's own top bar buttons drive this screen.
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == nextBtn && touchView != null) {
			ToryDailyApp app = (ToryDailyApp) getApplication();
			app.setCapturedPhoto(touchView.getScaledAndCropedBitmap());
			Intent intent = new Intent(getApplicationContext(), ImageFilterActivity.class);
			startActivity(intent);
			// overridePendingTransition must follow startActivity or finish directly to set that
			// change's animation.
			overridePendingTransition(R.anim.slide_in_on_start, R.anim.slide_out_on_start);
		} else if (v == backBtn) {
			finish();
			overridePendingTransition(R.anim.slide_in_on_finish, R.anim.slide_out_on_finish);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (touchView != null) {
			touchView.recycleView();
		}
	}

	/**
	 * The layout's touch_handle_view holds the square's place; the view that moves the picture
	 * takes it over, with the same id.
	 */
	private void showImage(Bitmap bitmap) {
		View placeholder = findViewById(R.id.touch_handle_view);
		ViewGroup parent = (ViewGroup) placeholder.getParent();
		// The square's side is the display width in pixels.
		int side = getWindowManager().getDefaultDisplay().getWidth();
		touchView = new TouchManagerView(this, bitmap, 1.0f, 0, side, side, new Vector2D(), false);
		touchView.setId(R.id.touch_handle_view);
		ViewGroup.LayoutParams params = placeholder.getLayoutParams();
		params.width = side;
		params.height = side;
		// The new view goes in at the placeholder's index with its layout params, so it keeps the
		// placeholder's place among its siblings.
		int index = parent.indexOfChild(placeholder);
		parent.removeView(placeholder);
		parent.addView(touchView, index, params);
	}

	/**
	 * Decodes the picture off the main thread, halved while its shorter side stays at least 640.
	 */
	private class LoadImageTask extends AsyncTask<Uri, Integer, Bitmap> {
		protected Bitmap doInBackground(Uri... uris) {
			try {
				ContentResolver resolver = getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the size, without allocating pixels.
				options.inJustDecodeBounds = true;
				InputStream in = resolver.openInputStream(uris[0]);
				BitmapFactory.decodeStream(in, null, options);
				in.close();

				int sampleSize = 1;
				// Doubles while one more halving still keeps the shorter side at or above 640.
				// Example: for 3000x2000, 2000/2 = 1000 gives 2; then 2000/4 = 500 stops it, so
				// the decode is 1500x1000. A failed size read leaves the sizes negative and the
				// sample size 1.
				while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= IMAGE_SIZE) {
					sampleSize *= 2;
				}
				// Fresh options drop inJustDecodeBounds; the first stream is used up, so the
				// picture is opened again for the real decode.
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				in = resolver.openInputStream(uris[0]);
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				return bitmap;
			} catch (Exception e) {
				// Any failure, such as an address that won't open, ends as null and brings up the
				// dialog below.
				return null;
			}
		}

		protected void onPostExecute(Bitmap bitmap) {
			// The progress bar is hidden whatever the outcome.
			progBar.setVisibility(View.GONE);
			if (bitmap != null) {
				showImage(bitmap);
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(ImageCropActivity.this);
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
	}
}

/*
 * Shows a bitmap that the user drags with one finger and pinch-scales with two, then cuts out the
 * region under the preview area and resizes it to 640 by 640. Each MotionEvent goes to a
 * TouchManager, and onTouch updates the shared position and scale fields. On release, onTouch
 * clamps the scale and shifts the image so that no edge gap is left inside the preview. onDraw
 * rebuilds the matrix from those fields on every frame. getScaledAndCropedBitmap maps the same
 * position and scale back to bitmap pixels, so it uses whatever state the last touch left.
 */
package com.garraren.torydaily.photofilter.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class TouchManagerView extends View implements View.OnTouchListener {
	private Matrix transform = new Matrix();
	private Vector2D position = new Vector2D();
	/**
	 * Multiplier from bitmap pixels to view pixels. The touch code and the crop both divide or
	 * multiply by it.
	 */
	private float scale = 1.0f;
	private float min_scale = 1.0f;
	private float max_scale = 3.0f;
	private float angle = 0.0f;
	private final int width;
	private final int height;
	private final int previewWidth;
	private final int previewHeight;
	
	private TouchManager touchManager = new TouchManager(2);

	/**
	 * While false, the first onDraw centres the image in the view. The view's own size is only
	 * known once it is laid out.
	 */
	private boolean isInitialized = false;
	private final Bitmap bitmap;
	

	public TouchManagerView(Activity activity, Bitmap bitmap, float scale,
			int angle, int screenWidth, int screenHeight, Vector2D position,
			boolean isInitialized) {
		super(activity.getApplicationContext());
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.scale = scale;
		this.angle = angle;
		this.position = position;
		this.isInitialized = isInitialized;
		previewWidth = screenWidth;
		previewHeight = screenHeight;		
		if(width > height){
			min_scale = (float)previewHeight / height;
			if(width > screenWidth && height > screenHeight){
				max_scale = (float)width / screenWidth;
			}
		}else{
			min_scale = (float)screenWidth / width;
			if(width > screenWidth && height > screenHeight){
				max_scale = (float)height / screenHeight;
			}
		}
		if(max_scale < min_scale){
			max_scale = min_scale;
		}
		// The scale argument stored above is replaced here, so every view built this way starts at
		// min_scale.
		this.scale = min_scale;
		this.max_scale*=3;
		this.setOnTouchListener(this);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isInitialized) {
			int w = this.getWidth(), h = this.getHeight();
			position.set(w / 2, h / 2);
			isInitialized = true;
		}

		// Order matters: the bitmap centre is moved to the origin, rotated, scaled, and then
		// placed at position. As a result, position is the view coordinate of the bitmap's centre.
		transform.reset();
		transform.postTranslate(-width / 2.0f, -height / 2.0f);
		transform.postRotate(angle);
		transform.postScale(scale, scale);
		transform.postTranslate(position.getX(), position.getY());

		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, transform, paint);
	}

	public TouchManagerView(Activity activity, Bitmap bitmap) {
		super(activity.getApplicationContext());
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		previewWidth = 100;
		previewHeight = 100;
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			touchManager.update(event);

			// On release the scale is clamped first, so the edge checks below use the final size.
			// Example: width 1000 at scale 0.6 gives cWidth 600. With pX 200, X1 = -100 and X2 =
			// 500, so against a 480-wide preview no horizontal shift is needed.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if(scale < min_scale){
					scale = min_scale;
				}else if(scale > max_scale){
					scale = max_scale;
				}
				float cWidth = width * scale;
				float cHeight = height * scale;
				float pX = position.getX();
				float pY = position.getY();			
				float X1 = pX - (cWidth)/2;
				float Y1 = pY - (cHeight)/2;
				float X2 = pX + (cWidth)/2;
				float Y2 = pY + (cHeight)/2;
				// Only the first matching branch runs. A positive X1 or Y1 means a gap on the left
				// or top, and the fix moves that edge to 0. An X2 or Y2 short of the preview size
				// means a gap on the right or bottom, and the fix moves that edge to the preview
				// boundary.
				if(X1>0 && Y1>0){
					position.set(pX - X1, pY - Y1);
				}else if(X1>0 && Y2 < previewHeight){
					position.set(pX - X1, previewHeight - Y2 + pY);
				}else if(Y1>0 && X2 < previewWidth){
					position.set(previewWidth - X2 + pX, pY - Y1);
				}else if(X1>0){
					position.set(pX - X1, pY);
				}else if(Y1>0){
					position.set(pX, pY - Y1);
				}else if(X2 < previewWidth && Y2 < previewHeight){
					position.set(previewWidth - X2 + pX, previewHeight - Y2 + pY);
				}else if(X2 < previewWidth){
					position.set(previewWidth - X2 + pX, pY);
				}else if(Y2 < previewHeight){
					position.set(pX, previewHeight - Y2 + pY);
				}
			}else if (touchManager.getPressCount() == 1) {
				// A single pointer pans by the movement of pointer 0 since the previous event.
				position.add(touchManager.moveDelta(0));
			} else if (touchManager.getPressCount() == 2) {
				Vector2D current = touchManager.getVector(0, 1);
				Vector2D previous = touchManager.getPreviousVector(0, 1);

				float currentDistance = current.getLength();
				float previousDistance = previous.getLength();

				// The ratio of the current to the previous finger distance scales incrementally. A
				// previous distance of zero would divide by zero, so that event leaves scale
				// unchanged.
				if (previousDistance != 0) {
					scale = scale * currentDistance / previousDistance;
				}
			}
			invalidate();
		} catch (Throwable t) {
		}
		// Returning true keeps the view receiving the rest of the gesture.
		return true;
	}
	
	public void recycleView(){
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}
	
	private final int IMAGE_WIDTH= 640;
	private final int IMAGE_HEIGHT= 640;
	public Bitmap getScaledAndCropedBitmap(){
		float cWidth = width * scale;
		float cHeight = height * scale;
		float pX = position.getX();
		float pY = position.getY();
		// The bitmap's left edge lies at view x = pX - cWidth/2, so negating that and dividing by
		// scale gives the bitmap column under view x 0. Example: (300 - 200) / 0.6 ≈ 166. A
		// 480-wide preview then spans 480 / 0.6 = 800 bitmap pixels, and 640/800 = 0.8 scales that
		// span to 640.
		int cropLocationX = (int)((cWidth/2 - pX)/scale);
		int cropLocationY = (int)((cHeight/2 - pY)/scale);
		int cropWidth = (int)(previewWidth/scale);
		int cropHeight = (int)(previewHeight/scale);		
		float scaleWidth = ((float)IMAGE_WIDTH/(float)cropWidth);
		float scaleHeight = ((float)IMAGE_HEIGHT/(float)cropHeight);
		Matrix matrix = new Matrix(); 
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropLocationX, cropLocationY, cropWidth, cropHeight, matrix, false);
		return croppedBitmap;
	}
}

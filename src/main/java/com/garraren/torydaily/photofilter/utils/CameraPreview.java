/*
 * Gives an already opened Camera a SurfaceView to draw its preview on: the holder's callbacks
 * start the preview when the surface appears, restart it on every size or format change, and stop
 * it when the surface goes. The camera field is the only state. Once surfaceDestroyed clears it,
 * every later callback returns early, so a new camera needs a new view.
 */
package com.garraren.torydaily.photofilter.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows an opened camera's preview. The camera is already set up (sizes, focus, orientation) by
 * its opener; this view only gives it a surface. The opener releases the camera when it switches
 * cameras or stops, so this view only stops the preview when the surface goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Needed before Android 3.0 for a camera preview.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null || mCamera == null) {
			return;
		}
		try {
			// Stopping first lets the restart below attach the preview to the changed surface.
			mCamera.stopPreview();
		} catch (Exception e) {
			// The preview was not running.
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// Already released by the opener.
			}
			mCamera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			// The display must be attached before startPreview is called, or the preview has
			// nowhere to draw.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// The camera was released meanwhile: nothing to show.
		}
	}
}

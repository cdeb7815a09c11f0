// Stand-in for GPUImage for Android 1.x GPUImage (OpenGL does not run here): holds the image and
// the filter, and applies the filter on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {

	private Bitmap image;
	private GPUImageFilter filter = new GPUImageFilter();

	GPUImage() {
	}

	void setImage(Bitmap bitmap) {
		image = bitmap;
	}

	void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	/** A new bitmap: the image with the filter applied (null without an image); the image itself stays as it is. */
	public Bitmap getBitmapWithFilterApplied() {
		if (image == null)
			return null;
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		filter.apply(pixels, w, h);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}
}

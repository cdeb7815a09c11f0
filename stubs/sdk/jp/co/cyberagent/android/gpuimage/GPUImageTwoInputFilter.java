// Stand-in for GPUImage for Android 1.x GPUImageTwoInputFilter (OpenGL does not run here): a filter that blends a second image (stretched to the first's size) into the first.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {

	private Bitmap bitmap;

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		if (bitmap == null)
			return;
		int w2 = bitmap.getWidth(), h2 = bitmap.getHeight();
		int[] second = new int[w2 * h2];
		bitmap.getPixels(second, 0, w2, 0, 0, w2, h2);
		for (int y = 0; y < height; y++) {
			int row = (y * h2 / height) * w2;
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int top = second[row + x * w2 / width];
				float a = (top >>> 24) / 255f;
				int c = pixels[i];
				pixels[i] = (c & 0xff000000)
						| (clamp(blend(((c >> 16) & 0xff) / 255f, ((top >> 16) & 0xff) / 255f, a)) << 16)
						| (clamp(blend(((c >> 8) & 0xff) / 255f, ((top >> 8) & 0xff) / 255f, a)) << 8)
						| clamp(blend((c & 0xff) / 255f, (top & 0xff) / 255f, a));
			}
		}
	}

	/** One channel of the result from the base and second image's channels and the second's alpha. */
	float blend(float base, float top, float topAlpha) {
		return base;
	}
}

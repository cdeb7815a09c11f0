// Stand-in for GPUImage for Android 1.x GPUImageFilter (OpenGL does not run here): the base filter, which leaves the image as it is. Filters work per pixel on the CPU on ARGB ints.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

	/** Filters the pixels (ARGB, row by row) of a width x height image in place. */
	void apply(int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = (c & 0xff000000) | rgb(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f);
		}
	}

	/** A pixel's colour from its channels (0 to 1), as 0xRRGGBB; colour filters override it or channel. */
	int rgb(float r, float g, float b) {
		return (channel(r) << 16) | (channel(g) << 8) | channel(b);
	}

	/** One colour channel, 0 to 1 in, 0 to 255 out. */
	int channel(float value) {
		return clamp(value);
	}

	static int clamp(float value) {
		int v = Math.round(value * 255f);
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}

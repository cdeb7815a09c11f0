// Stand-in for GPUImage for Android 1.x GPUImageOpacityFilter (OpenGL does not run here): scales each pixel's alpha.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageOpacityFilter extends GPUImageFilter {

	private final float opacity;

	public GPUImageOpacityFilter(float opacity) {
		this.opacity = opacity;
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (clamp(((pixels[i] >>> 24) / 255f) * opacity) << 24) | (pixels[i] & 0xffffff);
	}
}

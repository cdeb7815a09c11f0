// Stand-in for GPUImage for Android 1.x GPUImageSaturationFilter (OpenGL does not run here): mixes each pixel with its grey (luminance); 0 gives black and white, 1 leaves it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

	private final float saturation;

	public GPUImageSaturationFilter(float saturation) {
		this.saturation = saturation;
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			float r = ((c >> 16) & 0xff) / 255f;
			float g = ((c >> 8) & 0xff) / 255f;
			float b = (c & 0xff) / 255f;
			float grey = 0.2125f * r + 0.7154f * g + 0.0721f * b;
			pixels[i] = (c & 0xff000000) | (clamp(grey + (r - grey) * saturation) << 16)
					| (clamp(grey + (g - grey) * saturation) << 8) | clamp(grey + (b - grey) * saturation);
		}
	}
}

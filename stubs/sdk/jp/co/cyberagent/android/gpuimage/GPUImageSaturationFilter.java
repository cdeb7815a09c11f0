// Stand-in for GPUImage for Android 1.x GPUImageSaturationFilter (OpenGL does not run here): mixes each pixel with its grey (luminance); 0 gives black and white, 1 leaves it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

	private final float saturation;

	public GPUImageSaturationFilter(float saturation) {
		this.saturation = saturation;
	}

	@Override
	int rgb(float r, float g, float b) {
		float grey = 0.2125f * r + 0.7154f * g + 0.0721f * b;
		return super.rgb(grey + (r - grey) * saturation, grey + (g - grey) * saturation, grey + (b - grey) * saturation);
	}
}

// Stand-in for GPUImage for Android 1.x GPUImageContrastFilter (OpenGL does not run here): moves each channel away from (above 1) or towards (below 1) the middle grey.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

	private final float contrast;

	public GPUImageContrastFilter(float contrast) {
		this.contrast = contrast;
	}

	@Override
	int channel(float value) {
		return clamp((value - 0.5f) * contrast + 0.5f);
	}
}

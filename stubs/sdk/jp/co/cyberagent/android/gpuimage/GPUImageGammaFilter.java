// Stand-in for GPUImage for Android 1.x GPUImageGammaFilter (OpenGL does not run here): raises each channel to the power gamma (above 1 darkens the midtones).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {

	private final float gamma;

	public GPUImageGammaFilter(float gamma) {
		this.gamma = gamma;
	}

	@Override
	int channel(float value) {
		return clamp((float) Math.pow(value, gamma));
	}
}

// Stand-in for GPUImage for Android 1.x GPUImageBrightnessFilter (OpenGL does not run here): adds the brightness (-1 to 1) to each channel.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

	private final float brightness;

	public GPUImageBrightnessFilter(float brightness) {
		this.brightness = brightness;
	}

	@Override
	int channel(float value) {
		return clamp(value + brightness);
	}
}

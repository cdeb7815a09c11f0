// Stand-in for GPUImage for Android 1.x GPUImageDissolveBlendFilter (OpenGL does not run here): mixes in the given share (0 to 1) of the second image.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDissolveBlendFilter extends GPUImageTwoInputFilter {

	private final float mix;

	public GPUImageDissolveBlendFilter(float mix) {
		this.mix = mix;
	}

	@Override
	float blend(float base, float top, float topAlpha) {
		return base + (top - base) * mix;
	}
}

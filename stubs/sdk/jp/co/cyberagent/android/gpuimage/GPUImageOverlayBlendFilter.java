// Stand-in for GPUImage for Android 1.x GPUImageOverlayBlendFilter (OpenGL does not run here): overlay blend: darkens dark and lightens light parts of the image by the second image.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageOverlayBlendFilter extends GPUImageTwoInputFilter {

	@Override
	float blend(float base, float top, float topAlpha) {
		float overlay = base < 0.5f ? 2f * base * top : 1f - 2f * (1f - base) * (1f - top);
		return base + (overlay - base) * topAlpha;
	}
}

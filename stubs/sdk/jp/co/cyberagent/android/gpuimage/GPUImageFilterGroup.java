// Stand-in for GPUImage for Android 1.x GPUImageFilterGroup (OpenGL does not run here): runs its filters in list order.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

	private final List<GPUImageFilter> filters;

	public GPUImageFilterGroup(List<GPUImageFilter> filters) {
		this.filters = filters;
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		for (GPUImageFilter filter : filters)
			filter.apply(pixels, width, height);
	}
}

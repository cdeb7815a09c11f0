// Stand-in for GPUImage for Android 1.x GPUImageView (OpenGL does not run here): an ImageView
// that shows its image with the filter applied on the CPU. getmGPUImage() hands out the GPUImage
// that holds the image and filter.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

	private final GPUImage mGPUImage = new GPUImage();

	public GPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mGPUImage.setImage(bitmap);
		requestRender();
	}

	public void setFilter(GPUImageFilter filter) {
		mGPUImage.setFilter(filter);
		requestRender();
	}

	/** Shows the image with the current filter applied. */
	public void requestRender() {
		setImageBitmap(mGPUImage.getBitmapWithFilterApplied());
	}

	public GPUImage getmGPUImage() {
		return mGPUImage;
	}
}

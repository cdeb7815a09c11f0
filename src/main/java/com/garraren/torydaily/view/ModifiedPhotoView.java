/*
 * Reaches PhotoView's private attacher through reflection and sets its minimum, middle and maximum
 * zoom from the ratio of bitmap size to view size. The scales are recomputed when a drawable is
 * set and again when the view size changes. Until the view has a non-zero width and height the
 * update is skipped, and the later size change fills it in. disableMidScale replaces the
 * attacher's double-tap handler to skip the middle zoom step.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garraren.torydaily.support.Utils;

import java.lang.reflect.Field;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 
 * Modified version of PhotoView that adjusts the PhotoViewAttacher scales
 * to the size of the displayed bitmap. For a LayerDrawable the scales are
 * taken from its first usable BitmapDrawable layer.
 *
 */
public class ModifiedPhotoView extends PhotoView {
	public ModifiedPhotoView(Context context) {
		super(context, null);
	}

	public ModifiedPhotoView(Context context, AttributeSet attr) {
		super(context, attr, 0);
	}
	
	/**
	 * Reads PhotoView's private field mAttacher by reflection and returns null if it is unset; a
	 * missing field, a denied access or a value of an unexpected type is rethrown as a
	 * RuntimeException.
	 */
	public PhotoViewAttacher getPhotoViewAttacher() {
    	try {
    		Field field = PhotoView.class.getDeclaredField("mAttacher");
    	    field.setAccessible(true);
    	    Object o = field.get(this);
            field.setAccessible(false);
    	    if (o==null) {
    	       return null;
    	    } else if (PhotoViewAttacher.class.isAssignableFrom(o.getClass())) {
    	       return (PhotoViewAttacher)o;
    	    } else {
    	       throw new RuntimeException("Wrong value");
    	    }
    	}
    	catch (NoSuchFieldException e) {
    	    throw new RuntimeException(e);
    	}
    	catch(IllegalAccessException e) {
    	    throw new RuntimeException(e);
    	}    			
	}

	@Override
	public void setImageDrawable(Drawable d) {
		// The scales are computed before the drawable is passed to PhotoView.
		if (d instanceof BitmapDrawable) {
			updatePhotoAttacherScales((BitmapDrawable) d);
		}
		// we assume layer drawable has only one base bitmap drawable. 
		else if (d instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) d;
			boolean foundIt = false;
			int numLayers = layerDrawable.getNumberOfLayers(); 
			for (int i = 0; i < numLayers; i++) {
				if (layerDrawable.getDrawable(i) instanceof BitmapDrawable) {
					BitmapDrawable dd = (BitmapDrawable) layerDrawable.getDrawable(i);
					// A false result (bitmap null or view not yet measured) moves the loop on to
					// the next BitmapDrawable layer.
					foundIt = updatePhotoAttacherScales(dd);
					if (foundIt) break;
				}
			}
		}
		super.setImageDrawable(d);
	}
	
	/**
	 * Returns true once the view is measured and the bitmap exists, even when the bitmap fits and
	 * no scale is changed.
	 */
	public boolean updatePhotoAttacherScales(BitmapDrawable dd) {
		boolean foundIt;
		Bitmap b = dd.getBitmap();
		if( b != null && getWidth() > 0 && getHeight() > 0 ) {
			int bWidth = b.getWidth();
			int bHeight = b.getHeight();
			float cWidth = (float)getWidth();
			float cHeight = (float)getHeight();
			float wRatio = (float)bWidth / cWidth;
			float hRatio = (float)bHeight / cHeight;
			PhotoViewAttacher attacher = getPhotoViewAttacher();
			// Example: a 2000×1000 bitmap in a 1000×1000 view gives ratios 2 and 1, so max is 2
			// and mid is 1.5; on a high-resolution device these become 4 and 3.
			float maxScale = Math.max(wRatio, hRatio);
			// When the bitmap already fits the view (ratio 1 or less), the attacher keeps its
			// current scales.
			if( maxScale > 1.0f ) {
				float midScale = (maxScale + 1.0f) / 2.0f;
				if (Utils.isHiresDevice(getContext())) {
					midScale *= 2.0f;
					maxScale *= 2.0f;
				}
				attacher.setMinScale(1.0f);
				float currMaxScale = attacher.getMaxScale();
				// The order keeps mid below max at every step: raise max first when the old max is
				// not above the new mid, otherwise lower mid first before max can drop.
				if( currMaxScale <= midScale ) {
					// update order (max then mid)
					attacher.setMaxScale(maxScale);
					attacher.setMidScale(midScale);
				}
				else {
					// update order (mid then max)
					attacher.setMidScale(midScale);
					attacher.setMaxScale(maxScale);
				}
			}
			foundIt = true;
		}
		else {
			foundIt = false;
		}
		return foundIt;
	}
	
	/**
	 * Double-tap then goes between min and max scale with no mid step: to max when the scale is
	 * nearer min, else back to min. Single taps still reach the tap listeners.
	 */
	public void disableMidScale() {
		final PhotoViewAttacher attacher = getPhotoViewAttacher();
		attacher.setOnDoubleTapListener(new DefaultOnDoubleTapListener(attacher) {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float min = attacher.getMinScale();
				float max = attacher.getMaxScale();
				// Example: with min 1 and max 4 the midpoint is 2.5, so a double-tap at scale 1.2
				// zooms to 4 and at scale 3 zooms back to 1, centred on the tap point.
				attacher.setScale(attacher.getScale() < (min + max) / 2 ? max : min, e.getX(), e.getY(), true);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Repeats the layer selection from setImageDrawable now that the view size is known, which
		// covers drawables set before layout.
		Drawable d = getDrawable();
		if (d instanceof BitmapDrawable) {
			BitmapDrawable dd = (BitmapDrawable) d;
			updatePhotoAttacherScales(dd);
		} else if (d instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) d;
			int numLayers = layerDrawable.getNumberOfLayers(); 
			for (int i = 0; i < numLayers; i++) {
				if (layerDrawable.getDrawable(i) instanceof BitmapDrawable) {
					BitmapDrawable dd = (BitmapDrawable) layerDrawable.getDrawable(i);
					boolean foundIt = updatePhotoAttacherScales(dd);
					if (foundIt)
						break;
				}
			}
		}
	}
}

/*
 * Checks under Robolectric that a ModifiedPhotoView on which disableMidScale was called zooms on
 * double-tap straight from 1x to 4x and back, passing over the 2.5 mid scale its PhotoViewAttacher
 * still reports. The view is laid out at 300x300 in a bare activity before it gets a 1200x600
 * bitmap. doubleTap feeds it two synthetic taps, then runs the main looper so the animated zoom
 * ends before the scale is read.
 */
package com.garraren.torydaily.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoViewAttacher;

@RunWith(RobolectricTestRunner.class)
public class ModifiedPhotoViewTest {

	/** Slideshow pages: with the mid scale disabled a double-tap goes min -> max -> min. */
	@Test
	public void doubleTapSwitchesBetweenMinAndMaxScale() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ModifiedPhotoView view = new ModifiedPhotoView(activity, null);
		activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
		// Runs the pending layout so the view has its size before the drawable arrives.
		shadowOf(Looper.getMainLooper()).idle();
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888)));
		view.disableMidScale();
		PhotoViewAttacher attacher = view.getPhotoViewAttacher();
		assertEquals(2.5f, attacher.getMidScale(), 0.01f); // where a plain double-tap would stop

		doubleTap(view);
		assertEquals(4f, attacher.getScale(), 0.01f);
		doubleTap(view);
		assertEquals(1f, attacher.getScale(), 0.01f);
	}

	private static void doubleTap(ModifiedPhotoView view) {
		long t = SystemClock.uptimeMillis();
		// Taps last 50 ms with 100 ms between them, inside the default 300 ms double-tap timeout.
		long[] times = { t, t + 50, t + 150, t + 200 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(times[i < 2 ? 0 : 2], times[i], actions[i], 150, 150, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}

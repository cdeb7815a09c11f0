/*
 * Exercises the photo flow one activity at a time under Robolectric with native graphics: capture,
 * gallery crop, filter, frame and share. A custom camera shadow makes takePicture hand back a
 * prepared JPEG and remembers the last camera opened. cameras() sets which camera features and
 * camera infos the package manager reports. Each test builds one activity, drives its buttons, and
 * checks either the next started activity or the bitmaps the app object passes between screens
 * (captured, filtered, framed). Pixel checks go through near() so that JPEG loss and scaling error
 * don't fail them.
 */
package com.garraren.torydaily.photofilter;

import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garraren.torydaily.MainActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.photofilter.utils.CameraPreview;
import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.vellazo.torydaily.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The photo filter: camera, capture, filters, frames and the share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoFilterTest.PictureCamera.class)
public class PhotoFilterTest {

	/** The device's camera, which hands the capture callback a JPEG (Robolectric's hands an empty one). */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Static because Robolectric creates the shadow, so a test can't reach an instance of it;
		 * a test sets it before pressing capture.
		 */
		static byte[] jpeg;
		/**
		 * Every open goes through open(int), so this always holds the most recently opened camera.
		 * Tests keep it before a switch or a pause to check afterwards that the old camera was
		 * released.
		 */
		static Camera last;
		@RealObject Camera real;

		@Implementation
		protected static Camera open() {
			// Routes the no-argument open through open(int) with id 0, so that last is set for
			// this call too.
			return open(0);
		}

		@Implementation
		protected static Camera open(int id) {
			return last = ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
			// Passes the prepared bytes straight to the JPEG callback on the calling thread,
			// skipping the shutter and raw callbacks, so the capture completes inside
			// performClick.
			picture.onPictureTaken(jpeg, real);
		}
	}

	private final ToryDailyApp app = (ToryDailyApp) RuntimeEnvironment.getApplication();

	/**
	 * Registers one camera (id 0, facing 0) or two (ids 0 and 1, facing 0 and 1). The id doubles
	 * as the facing value, matching CameraInfo's back (0) and front (1) constants.
	 */
	private void cameras(boolean front) {
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, front);
		for (int id = 0; id < (front ? 2 : 1); id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	private static <T extends Activity> T start(Class<T> c) {
		// setup() runs create, start and resume; idling the main looper afterwards runs whatever
		// the activity posted, such as layout.
		T a = Robolectric.buildActivity(c).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static Bitmap decode(File f) throws Exception {
		// A missing file is decoded from zero bytes, which gives null, so callers can poll until
		// the file appears and decodes.
		byte[] b = f.exists() ? java.nio.file.Files.readAllBytes(f.toPath()) : new byte[0];
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static String nextName(Activity a) {
		// Consumes the next started intent, so successive calls check successive navigations in
		// order.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static boolean near(int pixel, int color) {
		// Compares each RGB channel within 40 and ignores alpha, absorbing JPEG and scaling error.
		return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}

	@Test
	public void cameraShowsBackCameraPreviewInSquareMaskAndCloses() {
		cameras(false);
		ImageCaptureActivity a = start(ImageCaptureActivity.class);
		// With only a back camera registered, id 0 is opened and the switch button stays hidden.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((ViewGroup) a.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
		View top = a.findViewById(R.id.camera_preview_top_overlay);
		View bottom = a.findViewById(R.id.camera_preview_bottom_overlay);
		View bars = a.findViewById(R.id.camera_preview_container);
		// the overlays leave a square as wide as the screen between the bars
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(bars.getHeight() - top.getLayoutParams().height - bottom.getLayoutParams().height, bars.getWidth(), 1);
		assertEquals(View.GONE, a.findViewById(R.id.btn_switch_camera).getVisibility());
		a.findViewById(R.id.button_close).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void noCameraSaysFeatureUnavailable() {
		// cameras() is not called, so no camera feature is reported. The dialog's neutral button
		// finishes the activity only once the looper has run.
		ImageCaptureActivity a = start(ImageCaptureActivity.class);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Feature Unavailable", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void switchCameraOpensTheFrontCamera() {
		cameras(true);
		ImageCaptureActivity a = start(ImageCaptureActivity.class);
		View switchBtn = a.findViewById(R.id.btn_switch_camera);
		assertEquals(View.VISIBLE, switchBtn.getVisibility());
		// The current camera is kept before each press, so the test can check that the camera it
		// replaced was released; each press toggles between ids 1 and 0.
		Camera back = PictureCamera.last;
		switchBtn.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		Camera front = PictureCamera.last;
		switchBtn.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());
	}

	@Test
	public void leavingTheCameraReleasesItAndComingBackOpensItAgain() {
		cameras(false);
		ActivityController<ImageCaptureActivity> c = Robolectric.buildActivity(ImageCaptureActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Camera first = PictureCamera.last;
		// Pausing and stopping must release the camera. Restarting must open a new camera, keep
		// the activity alive and put a preview back.
		c.pause().stop();
		assertTrue(shadowOf(first).isReleased());
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, PictureCamera.last);
		assertFalse(shadowOf(PictureCamera.last).isReleased());
		assertFalse(c.get().isFinishing());
		assertTrue(((ViewGroup) c.get().findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
	}

	@Test
	public void takenPhotoIsTurnedCroppedToTheCentreSquareAndOpensFilters() {
		cameras(false);
		// an 800x600 picture (the largest size the camera offers): a red and a blue strip left and
		// right of the centre square, whose top half is green and bottom half white
		Bitmap picture = solid(800, 600, Color.GREEN);
		Canvas c = new Canvas(picture);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		c.drawRect(100, 300, 700, 600, p);
		p.setColor(Color.RED);
		c.drawRect(0, 0, 100, 600, p);
		p.setColor(Color.BLUE);
		c.drawRect(700, 0, 800, 600, p);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		// Must be set before the capture click, because takePicture reads it synchronously.
		PictureCamera.jpeg = jpeg.toByteArray();

		ImageCaptureActivity a = start(ImageCaptureActivity.class);
		a.findViewById(R.id.button_capture).performClick();

		// An 800x600 picture becomes a 640x640 photo. The 600x600 centre (x 100..700) is cut out,
		// dropping both strips, then scaled by 640/600. After the turn, the green top lands at
		// high x, checked at (600, 320), and the white bottom at low x, checked at (40, 320).
		assertEquals(ImageFilterActivity.class.getName(), nextName(a));
		Bitmap photo = app.getCapturedPhoto();
		assertEquals(640, photo.getWidth());
		assertEquals(640, photo.getHeight());
		// no strip is left, and the quarter turn brings the picture's top to the right
		for (int[] xy : new int[][] { { 5, 5 }, { 634, 5 }, { 5, 634 }, { 634, 634 }, { 320, 5 }, { 320, 634 } }) {
			int px = photo.getPixel(xy[0], xy[1]);
			assertFalse(near(px, Color.RED) || near(px, Color.BLUE));
		}
		assertTrue(near(photo.getPixel(600, 320), Color.GREEN));
		assertTrue(near(photo.getPixel(40, 320), Color.WHITE));
	}

	@Test
	public void galleryPickIsMovedAndCroppedTo640AndOpensFilters() throws Exception {
		cameras(false);
		// a 1000x800 picture: red left of x 200, green to x 900, blue after
		Bitmap picture = solid(1000, 800, Color.GREEN);
		Canvas c = new Canvas(picture);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, 200, 800, p);
		p.setColor(Color.BLUE);
		c.drawRect(900, 0, 1000, 800, p);
		// The picture is written to the app's files directory and handed over as a file URI, as a
		// gallery result would carry it.
		File f = new File(app.getFilesDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(f);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ImageCaptureActivity capture = start(ImageCaptureActivity.class);
		// The result is fed directly to onActivityResult with RESULT_OK; the capture screen
		// answers by starting the crop screen with an intent built from it.
		capture.onActivityResult(300, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent crop = shadowOf(capture).getNextStartedActivity();
		assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
		final ImageCropActivity a = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
		// The crop screen hides its progress bar once the picture is loaded, and the drag must
		// wait for that.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.progBar).getVisibility() == View.GONE;
			}
		});
		// the picture fills the screen-wide square by its height (fit shows x 100..900); a drag of
		// an eighth of the square to the left shows x 200..1000
		View touch = a.findViewById(R.id.touch_handle_view);
		// The drag runs along the horizontal middle from 4/8 to 3/8 of the side, as down, move and
		// up events sharing one timestamp. At fit, one side spans 800 source px, so an eighth is
		// 100 px, which moves the window from x 100..900 to x 200..1000.
		float side = touch.getWidth(), y = side / 2;
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 4 }, { MotionEvent.ACTION_MOVE, 3 }, { MotionEvent.ACTION_UP, 3 } }) {
			touch.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], side * e[1] / 8, y, 0));
		}
		a.findViewById(R.id.top_bar_next_btn).performClick();
		assertEquals(ImageFilterActivity.class.getName(), nextName(a));
		Bitmap photo = app.getCapturedPhoto();
		assertEquals(640, photo.getWidth());
		assertEquals(640, photo.getHeight());
		// The left edge now maps to about source x 200, just past the red strip, so it reads
		// green. The right edge maps to about x 1000, inside the blue strip from 900, so it reads
		// blue.
		assertTrue(near(photo.getPixel(5, 320), Color.GREEN));
		assertTrue(near(photo.getPixel(634, 320), Color.BLUE));
	}

	@Test
	public void eachFilterGivesItsOwnPhotoAndNextOpensFrames() {
		// A 64x64 gradient in which red rises with x, green rises with y and blue stays at 128, so
		// every filter has colours to change.
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				photo.setPixel(x, y, Color.rgb(x * 4, y * 4, 128));
			}
		}
		app.setCapturedPhoto(photo);
		ImageFilterActivity a = start(ImageFilterActivity.class);
		List<Bitmap> filtered = new ArrayList<Bitmap>();
		for (int tile : new int[] { R.id.tool_bar_no_filter, R.id.tool_bar_35mm_filter, R.id.tool_bar_60s_filter,
				R.id.tool_bar_70s_filter, R.id.tool_bar_bw_filter }) {
			// Each tile is selected and then Next is pressed, and the filtered bitmap stored on
			// the app is copied at once, so each comparison uses the bitmap exactly as it was
			// after that tile.
			a.findViewById(tile).performClick();
			a.findViewById(R.id.top_bar_next_btn).performClick();
			assertEquals(ImageFrameActivity.class.getName(), nextName(a));
			filtered.add(app.getFilterdPhoto().copy(Bitmap.Config.ARGB_8888, false));
		}
		// The no-filter result must equal the input pixel for pixel, and all five results must
		// differ from one another pairwise.
		assertTrue(filtered.get(0).sameAs(photo));
		for (int i = 0; i < filtered.size(); i++) {
			for (int j = i + 1; j < filtered.size(); j++) {
				assertFalse(i + " and " + j, filtered.get(i).sameAs(filtered.get(j)));
			}
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp")
	public void filterPhotoFitsBetweenTheBarsOnAWideScreen() {
		app.setCapturedPhoto(solid(64, 64, Color.GREEN));
		ImageFilterActivity a = start(ImageFilterActivity.class);
		View photo = a.findViewById(R.id.gpu_imageview);
		assertEquals(photo.getWidth(), photo.getHeight());
		assertTrue(photo.getBottom() <= a.findViewById(R.id.capture_image_tool_bar).getTop());
		// The photo must be square, sit above the toolbar and be centred horizontally, with its
		// left margin equal to its right margin within 1 px.
		assertEquals(photo.getLeft(), a.findViewById(R.id.capture_image_top_bar).getWidth() - photo.getRight(), 1);
	}

	/** Waits until no frame is being drawn, without running what the drawing posts to the main thread. */
	private static void framesDrawn() throws Exception {
		// Polls every 10 ms, for up to 10 s, while any live thread's class name starts with
		// ImageFrameActivity's name, which is true of thread classes nested in it. Unlike waitFor
		// it never runs the main looper, so results posted by the drawing thread stay queued until
		// the test idles the looper.
		for (long end = System.currentTimeMillis() + 10000; Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().startsWith(ImageFrameActivity.class.getName())); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void aNewFrameKeepsTheShownPhotoAndALateFrameIsDropped() throws Exception {
		app.setFilterdPhoto(solid(640, 640, Color.GREEN));
		ImageFrameActivity a = start(ImageFrameActivity.class);
		ImageView view = (ImageView) a.findViewById(R.id.filtered_image);
		// Selects orange, waits for the drawing to finish, then idles so the result reaches the
		// view.
		a.findViewById(R.id.tool_bar_orange_frame).performClick();
		framesDrawn();
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap orange = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// the orange photo is still shown while the pink one is drawn
		a.findViewById(R.id.tool_bar_pink_frame).performClick();
		framesDrawn();
		// Before the looper runs, the orange bitmap is still on screen and must not be recycled;
		// after idling, a different bitmap is shown.
		assertFalse(orange.isRecycled());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(orange, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// no frame, tapped before the gold one is drawn, stays
		a.findViewById(R.id.tool_bar_gold_frame).performClick();
		// No frame is tapped right after gold, before either is drawn. The plain green photo must
		// end up both stored and shown, so the later choice wins over the gold drawing that
		// finishes later.
		a.findViewById(R.id.tool_bar_no_frame).performClick();
		framesDrawn();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(near(app.getFramedPhoto().getPixel(10, 10), Color.GREEN));
		assertTrue(near(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10), Color.GREEN));
	}

	@Test
	public void frameIsDrawnOverThePhotoWithANewSaveName() throws Exception {
		app.setFilterdPhoto(solid(640, 640, Color.GREEN));
		ImageFrameActivity a = start(ImageFrameActivity.class);
		// The framed photo before any frame is chosen; waitFor polls until framing replaces this
		// reference.
		final Bitmap unframed = app.getFramedPhoto();
		String name = app.getImageSaveName();
		a.findViewById(R.id.tool_bar_orange_frame).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getFramedPhoto() != unframed;
			}
		});
		Bitmap framed = app.getFramedPhoto();
		assertEquals(640, framed.getWidth());
		assertEquals(640, framed.getHeight());
		// Frame colour shows at the border point (10, 10) and the unchanged photo at the centre.
		// Choosing a frame also produces a new save name.
		assertTrue(near(framed.getPixel(10, 10), 0xffff8f00));
		assertTrue(near(framed.getPixel(320, 320), Color.GREEN));
		assertNotEquals(name, app.getImageSaveName());
		a.findViewById(R.id.top_bar_next_btn).performClick();
		assertEquals(ImageShareActivity.class.getName(), nextName(a));
	}

	@Test
	public void shareScreenKeepsThePhotoForTheSharersAndSavesIt() throws Exception {
		app.setFramedPhoto(solid(640, 640, Color.MAGENTA));
		// A save name is set first, because the saved file is looked up under it.
		app.setImageSaveName();
		ImageShareActivity a = start(ImageShareActivity.class);
		// the private copy is where the e-mail, Instagram and Twitter sharers read it
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Polls until the processed-image file exists and decodes, which decode() reports
				// as non-null.
				return decode(ImageUtil.getProcessedImage()) != null;
			}
		});
		a.findViewById(R.id.btn_image_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Your image was saved to your image gallery.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The save goes to a fixed folder under external storage, under the save name; a width of
		// 640 shows that the framed photo was written.
		File saved = new File(new File(Environment.getExternalStorageDirectory(), "Northwind Journal"), app.getImageSaveName());
		assertEquals(640, decode(saved).getWidth());
		// Start over leads back to capture, and home leads to the main activity.
		a.findViewById(R.id.btn_image_start_over).performClick();
		assertEquals(ImageCaptureActivity.class.getName(), nextName(a));
		a.findViewById(R.id.btn_image_home).performClick();
		assertEquals(MainActivity.class.getName(), nextName(a));
	}
}

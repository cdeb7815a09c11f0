/*
 * Drives the manifest's launcher activity, or one named by a property, through Robolectric against
 * the stub server, and reports its screen as an indented view listing and a PNG. show() resolves
 * the class, makes AsyncTasks run inline and builds the activity. It calls settle() after creation
 * and after every click so posted results are in place, and types text before any click. dump()
 * writes the listing depth first.
 */
package com.vellazo.torydaily;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellazo.torydaily.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * "Runs the app": starts the stub server (stubs/server), then the launcher activity named in
 * AndroidManifest.xml under Robolectric, lets its background loads finish, prints the views on screen
 * (class, #id name, text) and writes target/screens/launcher.png.
 * Not picked up by a plain `mvn test` (its name does not end in Test); run it with
 *   mvn -q test -Dtest=ShowLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * Optional: -Dapp.type=searchEditTxt=bag (id=text, comma-separated), -Dapp.click=btnFavorites (ids or
 * menu item ids by name, comma-separated, clicked in order), -Dapp.activity=.X or a full class name,
 * -Dapp.qualifiers=w360dp-h640dp-xhdpi, -Dapp.png=name (target/screens/name.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLauncher {

	@Test
	public void show() throws Exception {
		StubServer.start();
		// Qualifiers go in before the activity is built, as they decide the resources and screen
		// size it gets.
		String qualifiers = System.getProperty("app.qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(pkg);
		assertNotNull("no launcher activity in the manifest", launch);
		String activityName = System.getProperty("app.activity", "");
		if (!activityName.isEmpty()) {
			// A leading dot takes the package of the launcher class: with a.b.Main, .X becomes
			// a.b.X; a name without a leading dot is used as given.
			String main = launch.getComponent().getClassName();
			launch.setClassName(app, activityName.startsWith(".")
					? main.substring(0, main.lastIndexOf('.')) + activityName : activityName);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// Robolectric's native graphics (NATIVE mode, for the picture) abort the JVM when a background
		// thread decodes a bitmap while the main thread uses them: the app's AsyncTasks (ImageFetcher's
		// loads among them) run here on the main thread, not on the device's background threads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		settle();
		Resources res = activity.getResources();

		for (String pair : System.getProperty("app.type", "").split(",")) {
			if (pair.isEmpty()) continue;
			// The limit of 2 keeps later '=' in the text: a=b=c puts b=c into view a.
			String[] kv = pair.split("=", 2);
			((TextView) activity.findViewById(res.getIdentifier(kv[0], "id", pkg))).setText(kv[1]);
		}
		for (String name : System.getProperty("app.click", "").split(",")) {
			if (name.isEmpty()) continue;
			// An unknown name gives 0; when no view has the id it is sent to the options menu as
			// an item id, so one list can mix views and menu items.
			int id = res.getIdentifier(name, "id", pkg);
			View v = activity.findViewById(id);
			if (v != null) {
				v.performClick();
			} else {
				shadowOf(activity).clickMenuItem(id);
			}
			settle();
			// Robolectric only records started intents; one is taken per click, oldest first, and
			// the screen stays on this activity.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + started);
			}
		}

		View root = activity.getWindow().getDecorView();
		StringBuilder out = new StringBuilder();
		out.append("=== ").append(cls.getName()).append(" (title: ").append(activity.getTitle()).append(") ===\n");
		dump(root, res, 0, out);
		System.out.print(out);

		// Sized from the laid-out decor view, so the picture covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the clock stands still between tasks: a first draw starts the fade-ins (TransitionDrawable),
		// then the clock moves on so that the second draw shows them ended
		root.draw(new Canvas(bitmap));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, System.getProperty("app.png", "launcher") + ".png");
		FileOutputStream fos = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/** Runs the main looper until it stays idle for 1 s (background loads post back to it), 5 s at most. */
	private static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		// quiet counts checks in a row that found nothing pending, and any task resets it: 10
		// quiet 100 ms rounds make the 1 s, and 50 rounds cap the wait at 5 s.
		for (int i = 0; i < 50 && quiet < 10; i++) {
			quiet = main.isIdle() ? quiet + 1 : 0;
			main.idle();
			// The real sleep gives work on other threads time to post back to the main looper.
			Thread.sleep(100);
		}
	}

	private static void dump(View v, Resources res, int depth, StringBuilder out) {
		// A view that is invisible or gone is skipped along with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		for (int i = 0; i < depth; i++) out.append("  ");
		out.append(v.getClass().getSimpleName());
		// Views without an id (NO_ID is -1) are listed without a #name; ids not found in the
		// resources print as hex.
		if (v.getId() > 0) {
			try {
				out.append(" #").append(res.getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
				out.append(" #0x").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			out.append(" \"").append(t.getText()).append('"');
			// Buttons and EditTexts are TextViews too, so their label or typed text shows; the
			// hint appears only while the text is empty.
			if (t.getText().length() == 0 && t.getHint() != null) out.append(" hint=\"").append(t.getHint()).append('"');
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			out.append(" <").append(((ImageView) v).getDrawable().getClass().getSimpleName()).append('>');
		}
		out.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
				.append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), res, depth + 1, out);
		}
	}
}

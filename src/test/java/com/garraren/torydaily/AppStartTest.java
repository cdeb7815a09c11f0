/*
 * Robolectric check of the cold-start path: the manifest's Application class, the launcher
 * activity and the first tab. It also checks that the first chronological page from the stub
 * server is both stored and shown. It relies on helpers statically imported from PostsTest.
 */
package com.garraren.torydaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garraren.torydaily.PostsTest.*;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it and the Home tab shows the stub server's first page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@BeforeClass
	public static void startStubServer() {
		// Runs once before any test in the class, so the activity has a server to reach.
		StubServer.start();
	}

	@Test
	public void appStartsOnHomeTabWithFirstPageOfPostsStoredInContentTable() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ToryDailyApp);
		assertTrue(((ToryDailyApp) app).getModel() != null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// setup() runs the activity through create, start and resume and makes it visible, as a
		// launch would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(main.findViewById(R.id.btnHome).isSelected());
		assertFalse(main.isInFullScreenMode());
		View progress = main.findViewById(R.id.progressLayout);
		// Waits until the progress layout is gone before comparing the stored and shown posts.
		waitFor(() -> progress.getVisibility() == View.GONE);

		// the first page as the stub server computes it
		JSONArray page = ws("ToryDaily-GetChronological", "limit=25&related=0");
		// More than one post makes the id comparison check order as well as content.
		assertTrue(page.length() > 1);
		assertEquals(ids(page), savedIds());

		ViewPager pager = homePager(main);
		assertEquals(page.length(), pager.getAdapter().getCount());
		assertEquals(page.getJSONObject(0).getString("title"), text(tile(pager, 0), R.id.titleTxtView));
	}
}

package com.garraren.torydaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.view.HomeContentPage;
import com.garraren.torydaily.view.PagerContainer;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue C: the app starts as Android starts it and the Home tab shows the stub server's first page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@BeforeClass
	public static void startStubServer() {
		StubServer.start();
	}

	@Test
	public void appStartsOnHomeTabWithFirstPageOfPostsStoredInContentTable() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ToryDailyApp);
		assertTrue(((ToryDailyApp) app).getModel() != null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(main.findViewById(R.id.btnHome).isSelected());
		assertFalse(main.isInFullScreenMode());
		View progress = main.findViewById(R.id.progressLayout);
		for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(View.GONE, progress.getVisibility());

		// the first page as the stub server computes it
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.ORIGIN + app.getString(R.string.base_path)
				+ "ToryDaily-GetChronological").openConnection();
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write("limit=25&related=0".getBytes("ISO-8859-1"));
		os.close();
		InputStream in = c.getInputStream();
		JSONArray page = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		assertTrue(page.length() > 1);

		ArrayList<ToryDailyContent> stored = new ContentTableManager(app).getAllSavedContents();
		assertEquals(page.length(), stored.size());
		for (int i = 0; i < page.length(); i++) {
			assertEquals(page.getJSONObject(i).getString("post-id"), stored.get(i).postId);
		}

		ViewPager pager = ((PagerContainer) main.findViewById(R.id.pager_container)).getViewPager();
		assertEquals(page.length(), pager.getAdapter().getCount());
		String shownTitle = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			HomeContentPage p = (HomeContentPage) pager.getChildAt(i);
			if (p.index == 0) {
				shownTitle = ((TextView) p.findViewById(R.id.titleTxtView)).getText().toString();
			}
		}
		assertEquals(page.getJSONObject(0).getString("title"), shownTitle);
	}
}

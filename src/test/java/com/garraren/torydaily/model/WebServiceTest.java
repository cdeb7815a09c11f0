/*
 * Drives ToryDailyModel against a local server started once per class. A listener appends each
 * callback's arguments to a shared list, and each test checks the outcome through that list. Each
 * test makes a request, then calls next(), which blocks until the list grows, asserts success and
 * returns that callback's arguments. Only one request may be outstanding at a time, so that each
 * next() pairs with the call just before it. The home-page tests also read the content table that
 * loading writes to.
 */
package com.garraren.torydaily.model;

import static org.junit.Assert.*;
import static com.garraren.torydaily.PostsTest.waitFor;

import android.app.Application;

import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.download.ResultCodes;
import com.vellazo.torydaily.stub.StubServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web service through ToryDailyModel and WebServiceHandler, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceTest {

	private ToryDailyModel model;
	/**
	 * Shared by the listener and next(). In each entry, index 0 is the result code and the
	 * callback's payload follows in its declared order. The list is never cleared, so next() works
	 * from whatever size it sees on entry.
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();

	/** Records every callback's arguments, in order. */
	private final ToryDailyModelListenerAdapter listener = new ToryDailyModelListenerAdapter() {
		public void loadContentListChronologicalFinished(ToryDailyModel m, int resultCode, ToryDailyContent[] list) {
			results.add(new Object[] { resultCode, list });
		}

		public void searchForQueryFinished(ToryDailyModel m, ToryDailyContent[] posts, ToryDailyProduct[] products, String suggestion, int resultCode) {
			results.add(new Object[] { resultCode, posts, products, suggestion });
		}

		public void loadFavoritesFinished(ToryDailyModel m, ToryDailyEntity[] list, int resultCode) {
			results.add(new Object[] { resultCode, list });
		}
	};

	/**
	 * Runs once for the whole class, before any model exists; every test's requests go to this
	 * server.
	 */
	@BeforeClass
	public static void startStub() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// A fresh model for each test. The results list is not reset between tests, which next()
		// tolerates by counting from the current size.
		model = new ToryDailyModel(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the next callback arrives (requests and DB work run on real threads). */
	private Object[] next() throws Exception {
		// Recording the size first lets next() wait for exactly one new entry, even when earlier
		// tests left entries behind. For example, with 3 entries it waits for a 4th and returns
		// results.get(3).
		int count = results.size();
		waitFor(() -> results.size() > count);
		assertEquals(ResultCodes.SUCCESS, results.get(count)[0]);
		return results.get(count);
	}

	@Test
	public void homePagesFollowLastIdAndReplaceThenFillTheContentTable() throws Exception {
		model.loadContentListChronological(listener);
		ToryDailyContent[] first = (ToryDailyContent[]) next()[1];
		// The first page holds 25 items, newest first, and all 25 are stored in the table.
		assertEquals(25, first.length);
		assertTrue(first[0].date.compareTo(first[24].date) > 0);
		ContentTableManager table = new ContentTableManager(RuntimeEnvironment.getApplication());
		assertEquals(25, table.getAllSavedContents().size());

		// Paging passes the last item's id. The next page must start no later than that item and
		// must add only ids not already stored, so the table grows by exactly the page's length.
		model.loadNextContentsChronological(first[24].postId, listener);
		ToryDailyContent[] second = (ToryDailyContent[]) next()[1];
		assertTrue(second.length > 0);
		assertTrue(second[0].date.compareTo(first[24].date) <= 0);
		HashSet<String> ids = new HashSet<String>();
		for (ToryDailyContent c : table.getAllSavedContents())
			assertTrue("page overlap " + c.postId, ids.add(c.postId));
		assertEquals(25 + second.length, ids.size());

		// Asking past the second page's last id yields an empty list, which marks the end of the
		// pages.
		model.loadNextContentsChronological(second[second.length - 1].postId, listener);
		assertEquals(0, ((ToryDailyContent[]) next()[1]).length);

		// A fresh first page replaces what was stored.
		model.loadContentListChronological(listener);
		next();
		// After a fresh first page the table is back to 25 rows, so a first page replaces what was
		// stored rather than appending to it. Metadata, including the categories, arrives with
		// that page.
		assertEquals(25, table.getAllSavedContents().size());
		assertNotNull(model.getMetaData());
		assertEquals("Beauty", model.getMetaData().categories[0]);
	}

	@Test
	public void searchGivesPostsAndProductsOrASuggestion() throws Exception {
		model.searchWithQuery(listener, "camel coat", 0, 0);
		Object[] found = next();
		assertEquals("Winter Coats in Camel", ((ToryDailyContent[]) found[1])[0].title);
		ToryDailyProduct product = ((ToryDailyProduct[]) found[2])[0];
		assertEquals("Camel Wool Coat", product.title);
		assertEquals("", found[3]);

		// A misspelt query returns no posts and no products, only a corrected suggestion.
		model.searchWithQuery(listener, "stripse", 0, 0);
		Object[] missed = next();
		assertEquals(0, ((ToryDailyContent[]) missed[1]).length);
		assertEquals(0, ((ToryDailyProduct[]) missed[2]).length);
		assertEquals("stripes", missed[3]);
	}

	@Test
	public void favoritesKeepConfirmedPostsAndDropUnknownOnes() throws Exception {
		// Two ids are marked and then favorites are loaded. Only the id the server knows comes
		// back, and afterwards the unknown id no longer counts as a favorite.
		model.makeFavorite("1003", true);
		model.makeFavorite("999", true);
		model.loadFavorites(listener);
		ToryDailyEntity[] favorites = (ToryDailyEntity[]) next()[1];
		assertEquals(1, favorites.length);
		assertEquals("1003", ((ToryDailyContent) favorites[0]).postId);
		assertTrue(model.isFavorite("1003"));
		assertFalse(model.isFavorite("999"));
	}
}

/*
 * Round-trips data through the database tables. A post parsed from JSON is inserted into the
 * content table and read back by its post id, including its nested images, video and tracks; an
 * unknown id reads back as null. Favorites are keyed by post id, a second insert of the same id
 * returns -1, and the whole favorites check runs after the shared database was closed.
 */
package com.garraren.torydaily.database;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.garraren.torydaily.model.ToryDailyContent;

/** A post parsed from the web service's JSON goes through the content table; favorites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentStorageTest {

	@Test
	public void postFromJsonIsStoredAndReadBack() throws Exception {
		ToryDailyContent post = new ToryDailyContent();
		// The JSON carries two categories, but the stored category below is the first one,
		// "Shoes".
		post.initializeFromJSON(new JSONObject("{\"post-id\":\"42\",\"title\":\"Spring bags\",\"date\":\"2013-03-05\","
				+ "\"category\":[\"Shoes\",\"Bags\"],\"template\":\"video\",\"sharing-url\":\"http://127.0.0.1:8089/p/42\","
				+ "\"should-style-image\":true,\"content-images\":[\"a.jpg\",\"b.jpg\"],"
				+ "\"full-images\":[{\"image\":\"f.jpg\",\"comment\":\"c\"}],\"video-file\":\"v.mp4\","
				+ "\"tracks\":[{\"artist\":\"A\",\"itunes-link\":\"http://x\",\"name\":\"N\"}]}"), null);
		ContentTableManager table = new ContentTableManager(RuntimeEnvironment.getApplication());
		// The table is cleared so that getAllSavedContents holds exactly this post.
		table.deleteAll();
		// A positive return marks a successful insert.
		assertTrue(table.insertNew(post) > 0);

		ToryDailyContent stored = table.getContentWithId("42");
		assertEquals("Spring bags", stored.title);
		assertEquals("Shoes", stored.category);
		assertEquals("2013-03-05", stored.date);
		assertEquals("http://127.0.0.1:8089/p/42", stored.sharingURL);
		assertTrue(stored.shouldStyleImage);
		assertArrayEquals(new String[] { "a.jpg", "b.jpg" }, stored.contentImages);
		assertEquals("c", stored.fullImages[0].comment);
		assertEquals("v.mp4", stored.video.videoFile);
		assertEquals("N", stored.audioPlayList[0].name);
		// An unknown id gives null rather than an empty entity.
		assertNull(table.getContentWithId("43"));
		assertEquals(1, table.getAllSavedContents().size());
	}

	@Test
	public void favoritesAreAddedOnceAndRemovedAlsoAfterTheDatabaseWasClosed() {
		// The shared database is closed first, so the favorites manager must work from a closed
		// connection.
		ToryDailyDbOpenHelper.getSharedInstance(RuntimeEnvironment.getApplication()).closeDatabase();
		FavoritesTableManager favorites = new FavoritesTableManager(RuntimeEnvironment.getApplication());
		favorites.deleteAll();
		assertTrue(favorites.insertNew("42") > 0);
		// A duplicate id is refused with -1, so the table keeps a single row for "42".
		assertEquals(-1, favorites.insertNew("42"));
		assertTrue(favorites.isExists("42"));
		assertEquals(1, favorites.getAllFavorites().size());
		favorites.remove("42");
		assertFalse(favorites.isExists("42"));
	}
}

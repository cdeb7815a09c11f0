/*
 * Drives the section menu, category feed, month archive, search screen, shop browser and
 * action-bar menus under Robolectric against the stub server, reusing PostsTest's helpers for
 * waiting, reading text and asking the server directly. A screen's order is read back by tapping
 * its first row and reading the list it stored in the model for the pager. Several tests replace
 * the AsyncTask executor to hold back background work, and read the private reachedEnd field to
 * learn when paging has stopped.
 */
package com.garraren.torydaily.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.garraren.torydaily.PostsTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.torydaily.MainActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.activity.search.SearchResultsActivity;
import com.garraren.torydaily.activity.settings.SettingsActivity;
import com.garraren.torydaily.activity.stores.StoresActivity;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.photofilter.ImageCaptureActivity;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Section menu, category feed, month archive, search, shop browser, action-bar navigation; against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@BeforeClass
	public static void startStubServer() {
		// Runs once before the class's tests, so both the screens and ws find the server running.
		StubServer.start();
	}

	@Test
	public void menuListsArchiveThenSortedCategoriesAndOpensThem() throws Exception {
		// The menu's categories come from the model's metadata, so the screen is built only after
		// that has loaded.
		waitFor(() -> model().getMetaData() != null);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.activity_menu_list_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list), R.id.activity_menu_cell_textView));
		// Rows whose label is empty sit before Archive and before the alphabetically sorted
		// categories.
		assertEquals(List.of("", "Archive", "", "Beauty", "Design", "Food", "Style", "Travel"), rows);

		// An empty-labelled row starts nothing; Archive opens ArchiveActivity, and row 6, Style,
		// opens CategoryActivity with that category.
		click(list, 0);
		assertNull(shadowOf(menu).getNextStartedActivity());
		click(list, 1);
		assertEquals(ArchiveActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		click(list, 6);
		Intent category = shadowOf(menu).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("Style", category.getStringExtra(CategoryActivity.CATEGORY_KEY));
	}

	/**
	 * Checks that the category screen shows the first page, then survives a failed page request.
	 * Scrolling to the end then appends the page after the last id, until an empty page sets
	 * reachedEnd. A row can favorite and share its post, and tapping a row opens the pager over
	 * the whole list with the loading type and category it needs to page on.
	 */
	@Test
	public void categoryFeedPagesAfterLastIdUntilAnEmptyPageAndRowsShareFavouriteAndOpenPager() throws Exception {
		Intent in = new Intent(app(), CategoryActivity.class).putExtra(CategoryActivity.CATEGORY_KEY, "Style");
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, in).setup().get();
		ListView list = (ListView) category.findViewById(R.id.activity_category_list_view);
		assertEquals("Style", text(category, R.id.activity_category_category_name_text_view));
		List<String> expected = ids(ws("ToryDaily-GetChronological", "category=Style&related=0"));
		waitFor(() -> list.getAdapter().getCount() == expected.size());

		// a page request that fails (held back here, its result a network error) leaves paging open
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
		// Clears the override so the next page request actually reaches the server.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Reports the held-back request as failed; the scroll below must still load the next page.
		category.loadContentListChronologicalForCategoryFinished(model(), null, ResultCodes.NETWORK_ERROR);

		// scrolled to the end: the next page after the last post id is appended; an empty page ends paging
		expected.addAll(ids(ws("ToryDaily-GetChronological", "category=Style&last-id=" + expected.get(expected.size() - 1) + "&related=0")));
		// More than 10 posts ensures the list really paged past the first answer.
		assertTrue(expected.size() > 10);
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor(() -> list.getAdapter().getCount() == expected.size());
		// Waits until the screen has marked its paging as ended after its last request.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(category, "reachedEnd"));
		assertEquals(expected.size(), list.getAdapter().getCount());

		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.favoriteBtn).performClick();
		assertTrue(model().isFavorite(expected.get(1)));
		row.findViewById(R.id.shareBtn).performClick();
		// The share button opens a popup window instead of starting an activity.
		assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());

		click(list, 2);
		Intent pager = nextStarted(category, ContentDetailActivity.class);
		assertEquals(expected, ids(model().getDataForKey(pager.getStringExtra("posts_data_key"))));
		assertEquals(2, pager.getIntExtra("start_index", -1));
		// The pager gets the loading type, category and start index it needs to go on paging the
		// same feed.
		assertEquals(ContentDetailActivity.LOADING_TYPE_CHRONOLOGICAL, pager.getIntExtra("loading_type", 0));
		assertEquals("Style", pager.getStringExtra("category"));
	}

	/**
	 * The archive starts on the current month in US English, in capitals, with the server's
	 * monthly list reversed so the newest comes first. It hands the month to the picker as a
	 * number and reloads when the picker returns a year and month name.
	 */
	@Test
	public void archiveShowsThisMonthNewestFirstAndReloadsTheMonthNamedByThePicker() throws Exception {
		Calendar now = Calendar.getInstance(Locale.US);
		int month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);
		ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		TextView title = (TextView) archive.findViewById(R.id.activity_archive_month_title_text_view);
		ListView list = (ListView) archive.findViewById(R.id.activity_archive_list_view);
		assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US).toUpperCase(Locale.US) + " " + year, title.getText().toString());
		List<String> thisMonth = ids(ws("ToryDaily-GetMonthly", "month=" + month + "&year=" + year));
		// The expected order is the server's order reversed.
		Collections.reverse(thisMonth);
		waitFor(() -> list.getAdapter().getCount() == thisMonth.size());
		assertEquals(thisMonth, shownIds(archive, list, "archive"));
		List<ToryDailyContent> shown = model().getDataForKey("archive");
		// The first shown post's date must not sort before the last's, which confirms the
		// newest-first order.
		assertTrue(shown.get(0).date.compareTo(shown.get(shown.size() - 1).date) >= 0);

		// the picker gets the month as a number and gives back its name
		archive.findViewById(R.id.activity_archive_select_month_button).performClick();
		Intent picker = nextStarted(archive, ArchiveDatePickerActivity.class);
		assertEquals(String.valueOf(month), picker.getStringExtra("month"));
		assertEquals(String.valueOf(year), picker.getStringExtra("year"));
		// Delivers the picker's answer as if it had finished; March 2013 must retitle the screen
		// and load the four posts shown.
		shadowOf(archive).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("year", "2013").putExtra("month", "March"));
		assertEquals("MARCH 2013", title.getText().toString());
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(List.of("1012", "1011", "1010", "1009"), shownIds(archive, list, "archive"));
	}

	/**
	 * With every AsyncTask dropped the first page never arrives, so each screen's loading dialog
	 * stays up until the screen is destroyed, and destroying must dismiss it.
	 */
	@Test
	public void archiveAndCategoryClosedWhileLoadingCloseTheirLoadingDialog() {
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the first page never comes
		Intent in = new Intent(app(), CategoryActivity.class).putExtra(CategoryActivity.CATEGORY_KEY, "Style");
		for (ActivityController<?> screen : List.of(Robolectric.buildActivity(ArchiveActivity.class), Robolectric.buildActivity(CategoryActivity.class, in))) {
			screen.setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			screen.pause().stop().destroy();
			assertFalse(loading.isShowing());
		}
	}

	/**
	 * An empty or blank query raises an alert and hides the list. A search shows the server's
	 * first page, pages on by the server's start offset and opens the pager or the shop. A new
	 * search replaces the old results even when the list was left at its end. The content and
	 * product lists share one offset.
	 */
	@Test
	public void searchRefusesAnEmptyQueryPagesContentAndOpensPostsAndProducts() throws Exception {
		SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.resultListView);
		search(search, "  ");
		// Two spaces count as empty, so no request is made and the list stays hidden.
		assertEquals(app().getString(R.string.alert_title_invalid_search), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.GONE, list.getVisibility());

		// A search answer is an object, which ws wraps, and its posts are under content; an empty
		// start and limit ask for the first page.
		List<String> expected = ids(ws("ToryDaily-Search", "query=style&start=&limit=").getJSONObject(0).getJSONArray("content"));
		search(search, "style");
		waitFor(() -> list.getAdapter().getCount() == expected.size());
		assertEquals("\"style\"", text(search, R.id.searchTermValueTxt));
		// The second page starts at the number of posts already shown.
		expected.addAll(ids(ws("ToryDaily-Search", "query=style&start=" + expected.size() + "&limit=").getJSONObject(0).getJSONArray("content")));
		assertTrue(expected.size() > 10);
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor(() -> list.getAdapter().getCount() == expected.size());
		waitFor(() -> ReflectionHelpers.<Boolean>getField(search, "reachedEnd"));
		click(list, 3);
		Intent pager = nextStarted(search, ContentDetailActivity.class);
		assertEquals(expected, ids(model().getDataForKey("search")));
		assertEquals(3, pager.getIntExtra("start_index", -1));
		// The pager gets the search loading type and the query so it can page on through the same
		// results.
		assertEquals(ContentDetailActivity.LOADING_TYPE_SEARCH, pager.getIntExtra("loading_type", 0));
		assertEquals("style", pager.getStringExtra("query"));

		// a second search on the same screen, its list left at the end, shows just the server's answer
		List<String> coats = ids(ws("ToryDaily-Search", "query=coat&start=&limit=").getJSONObject(0).getJSONArray("content"));
		search(search, "coat");
		waitFor(() -> ReflectionHelpers.<Boolean>getField(search, "reachedEnd"));
		assertEquals(coats, shownIds(search, list, "search"));
		search.findViewById(R.id.productsBtn).performClick();
		assertTrue(search.findViewById(R.id.productsBtn).isSelected());
		// The products tab shows the single product found for coat.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Camel Wool Coat", text(list.getAdapter().getView(0, null, list), R.id.titleTxtView));
		click(list, 0);
		// Tapping the product opens ShopActivity at its shop link on the stub server.
		assertEquals(StubServer.ORIGIN + "/shop/501", nextStarted(search, ShopActivity.class).getStringExtra(ShopActivity.EXTRA_SHOP_URL));

		// paged from the products tab (1 product, 36 posts): both lists go on from the server's one offset
		List<String> all = new ArrayList<String>();
		// Four requests, starting at 0, 10, 20 and 30, cover the 36 posts in pages of 10, 10, 10
		// and 6.
		for (int start = 0; start < 36; start += 10)
			all.addAll(ids(ws("ToryDaily-Search", "query=the&start=" + start + "&limit=").getJSONObject(0).getJSONArray("content")));
		search(search, "the");
		waitFor(() -> ReflectionHelpers.<Boolean>getField(search, "reachedEnd"));
		// The products tab still shows its one product after every content page has been loaded
		// behind it.
		assertEquals(1, list.getAdapter().getCount());
		search.findViewById(R.id.contentBtn).performClick();
		assertEquals(all, shownIds(search, list, "search"));
	}

	/**
	 * A misspelled query shows a did-you-mean line, and tapping it searches the suggestion and
	 * hides the line. A suggestion set after paging ended also starts a new search, whose loading
	 * dialog must close. The words buildinfo and APID open their own dialogs instead of searching.
	 */
	@Test
	public void didYouMeanSearchesAgainAndKeywordsApidAndBuildinfoShowTheirDialogs() throws Exception {
		SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.resultListView);
		TextView didYouMean = (TextView) search.findViewById(R.id.did_you_mean_text_view);
		search(search, "stipes");
		waitFor(() -> didYouMean.getVisibility() == View.VISIBLE);
		assertEquals("Did you mean \"stripes\"?", didYouMean.getText().toString());
		didYouMean.performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("stripes", ((EditText) search.findViewById(R.id.searchEditTxt)).getText().toString());
		assertEquals(View.GONE, didYouMean.getVisibility());
		// a suggestion offered beside results, tapped after paging ended: a new search that closes its dialog
		waitFor(() -> ReflectionHelpers.<Boolean>getField(search, "reachedEnd"));
		// Sets the suggestion directly so a suggestion exists beside results; switching tabs makes
		// the screen show it again.
		ReflectionHelpers.setField(search, "suggestion", "tartan");
		search.findViewById(R.id.productsBtn).performClick();
		assertEquals(View.VISIBLE, didYouMean.getVisibility());
		didYouMean.performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Passes only if the new search's loading dialog is dismissed when its answer arrives.
		waitFor(() -> !loading.isShowing());

		search(search, "buildinfo");
		assertEquals("Build Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		search(search, "APID");
		AlertDialog apid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("APID", shadowOf(apid).getTitle());
		// The negative button starts a chooser whose wrapped ACTION_SEND intent carries APID as
		// subject and the push manager's push id in its text.
		apid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent mail = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("APID", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("APID: " + com.urbanairship.push.PushManager.shared().getPreferences().getPushId()));
	}

	/**
	 * The shop loads the Home-Show method under the base URL and path when it gets no URL or a
	 * non-web one; otherwise it loads the given URL. Its back and forward buttons follow the
	 * WebView history, progress and reload follow page start and finish, and HTTP auth is answered
	 * for one host only.
	 */
	@Test
	public void shopLoadsItsDefaultPageOrAGivenWebUrlAndItsButtonsFollowTheHistory() {
		String home = app().getString(R.string.base_url) + app().getString(R.string.base_path) + "Home-Show";
		assertEquals(home, shadowOf(shopWebView(null)).getLastLoadedUrl());
		// A market: URL is not loaded; the default shop page is loaded instead.
		assertEquals(home, shadowOf(shopWebView("market://details?id=x")).getLastLoadedUrl());

		WebView web = shopWebView("https://shop.example/p/501");
		ShopActivity shop = (ShopActivity) web.getContext();
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://shop.example/p/501", shadow.getLastLoadedUrl());
		View back = shop.findViewById(R.id.backBtn), forward = shop.findViewById(R.id.forwardBtn),
				reload = shop.findViewById(R.id.reloadBtn), progress = shop.findViewById(R.id.progressBar);
		// With no history yet, neither back nor forward is enabled.
		assertFalse(back.isEnabled() || forward.isEnabled());
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(web, shadow.getLastLoadedUrl(), null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// While a page loads, the progress bar shows and reload is disabled.
		assertFalse(reload.isEnabled());
		// the host's WebView: two pages visited
		shadow.pushEntryToHistory("https://shop.example/p/501");
		shadow.pushEntryToHistory("https://shop.example/p/502");
		client.onPageFinished(web, web.getUrl());
		assertEquals(View.GONE, progress.getVisibility());
		// After two history entries, finishing the page enables reload and back but not forward.
		assertTrue(reload.isEnabled() && back.isEnabled() && !forward.isEnabled());
		back.performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		client.onPageFinished(web, web.getUrl());
		// The shadow's goBack moves its history index, so on the next page finish back is disabled
		// and forward enabled.
		assertTrue(!back.isEnabled() && forward.isEnabled());
		forward.performClick();
		reload.performClick();
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());

		// HTTP auth: answered for the shop's own host only
		final List<String> answers = new ArrayList<String>();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				answers.add(user);
			}

			@Override
			public void cancel() {
				answers.add("cancel");
			}
		};
		// The request from the stub server's loopback host gets proceed with the activity's user
		// name; any other host gets cancel.
		client.onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "shop");
		client.onReceivedHttpAuthRequest(web, handler, "other.example", "shop");
		assertEquals(List.of("USERNAME_PLACEHOLDER", "cancel"), answers);

		shop.findViewById(R.id.closeBtn).performClick();
		// The close button finishes the activity.
		assertTrue(shop.isFinishing());
	}

	/**
	 * Builds each screen without creating it, so only its options menu code runs. Each screen must
	 * offer every target item: selecting the screen's own item finishes it without starting
	 * anything, and any other item starts that item's screen. The home item returns to
	 * MainActivity with CLEAR_TOP from every screen but MainActivity, which leaves it unhandled.
	 */
	@Test
	public void actionBarItemsOpenTheirScreensTheScreensOwnItemClosesItAndHomeReturnsToMain() {
		// Each entry pairs a screen with the item that stands for itself; MainActivity has none.
		Object[][] screens = { { MainActivity.class, null }, { MenuActivity.class, R.id.action_menu },
				{ SearchResultsActivity.class, R.id.action_search }, { SettingsActivity.class, R.id.action_settings } };
		Object[][] targets = { { R.id.action_camera, ImageCaptureActivity.class }, { R.id.action_menu, MenuActivity.class },
				{ R.id.action_search, SearchResultsActivity.class }, { R.id.action_settings, SettingsActivity.class },
				{ R.id.action_store, StoresActivity.class } };
		for (Object[] screen : screens) {
			for (Object[] target : targets) {
				// the menu's screens need no views: each comes attached but not created
				@SuppressWarnings("unchecked")
				Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).get();
				Menu menu = new RoboMenu(activity);
				assertTrue(activity.onCreateOptionsMenu(menu));
				assertNotNull(screen[0] + " " + target[1], menu.findItem((Integer) target[0]));
				assertTrue(activity.onOptionsItemSelected(menu.findItem((Integer) target[0])));
				Intent next = shadowOf(activity).getNextStartedActivity();
				// The screen's own item finishes it instead of opening a second copy.
				if (target[0].equals(screen[1])) {
					assertTrue(activity.isFinishing());
					assertNull(next);
				} else {
					assertEquals(((Class<?>) target[1]).getName(), next.getComponent().getClassName());
				}
			}
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).get();
			// A fresh activity for the home item, because a screen above may already be finishing.
			boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (screen[0] == MainActivity.class) {
				assertFalse(handled);
			} else {
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
				// CLEAR_TOP makes the return to MainActivity drop the screens above it.
				assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	static void click(ListView list, int position) {
		// Builds a fresh row view for the position rather than reading a laid-out child, so a
		// click needs no measure or layout.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static void search(SearchResultsActivity search, String query) {
		((EditText) search.findViewById(R.id.searchEditTxt)).setText(query);
		// Sets the text and taps the search button, as a user would.
		search.findViewById(R.id.searchBtn).performClick();
	}

	/** The rows a list shows, read back by tapping the first: the list it hands the pager. */
	static List<String> shownIds(Activity activity, ListView list, String key) {
		// Tapping row 0 makes the screen store its current list under key before it starts the
		// pager; the started intent is consumed so later checks do not see it.
		click(list, 0);
		nextStarted(activity, ContentDetailActivity.class);
		return ids(model().getDataForKey(key));
	}

	static WebView shopWebView(String url) {
		Intent in = new Intent(app(), ShopActivity.class);
		if (url != null)
			in.putExtra(ShopActivity.EXTRA_SHOP_URL, url);
		// Returns the WebView of a fully set-up ShopActivity; the activity itself is the view's
		// context.
		return (WebView) Robolectric.buildActivity(ShopActivity.class, in).setup().get().findViewById(R.id.webView);
	}
}

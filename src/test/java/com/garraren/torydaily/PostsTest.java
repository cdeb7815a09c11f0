/*
 * Drives the home screen, the post pager, the slide show, audio previews, video and favorites
 * under Robolectric, while the app talks to the stub server started once for the class. Each test
 * starts an activity and then calls waitFor, which spins the main looper until network and
 * AsyncTask results arrive. It then compares what the screens show or store with answers fetched
 * straight from the server through ws. Posts reach the pager through the shared model: a list is
 * stored under a key with setDataForKey, and ContentDetailActivity is opened with that key in
 * posts_data_key. BrowseTest imports the static helpers at the bottom.
 */
package com.garraren.torydaily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.activity.content.SlideShowActivity;
import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.database.FavoritesTableManager;
import com.garraren.torydaily.fragment.AudioFragment;
import com.garraren.torydaily.fragment.LoadingFragment;
import com.garraren.torydaily.fragment.SingleImageFragment;
import com.garraren.torydaily.fragment.VideoFragment;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyModelListenerAdapter;
import com.garraren.torydaily.view.ContentCell;
import com.garraren.torydaily.view.HomeContentPage;
import com.garraren.torydaily.view.ModifiedPhotoView;
import com.garraren.torydaily.view.PagerContainer;
import com.google.analytics.tracking.android.EasyTracker;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.photoview.PhotoViewAttacher;

/** Home, post pages by template, slide show, audio preview, video, favorites; against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

	/**
	 * Runs once before any test in the class, so every request made by the app or by ws in these
	 * tests finds the stub server running.
	 */
	@BeforeClass
	public static void startStubServer() {
		StubServer.start();
	}

	/**
	 * Seeds the content table with a stale row, id 999, before the home screen loads. The first
	 * equality check holds only if the stored ids are exactly the first page's, so loading must
	 * replace the table rather than add to it.
	 */
	@Test
	public void homeFirstPageReplacesTableAndNearTheEndNextPageIsAppendedAfterLastId() throws Exception {
		ContentTableManager table = new ContentTableManager(app());
		table.deleteAll();
		ToryDailyContent stale = new ToryDailyContent();
		stale.postId = "999";
		table.insertNew(stale);
		MainActivity main = startMain();

		// Fetches the first chronological page straight from the server, so the expected ids come
		// from the server's own answer rather than from constants.
		JSONArray first = ws("ToryDaily-GetChronological", "limit=25&related=0");
		List<String> expected = ids(first);
		assertEquals(expected, savedIds());
		ViewPager home = homePager(main);
		HomeContentPage tile = tile(home, 0); // (its title: AppStartTest)
		// Passes only once the first tile's image has been downloaded and set, so home tiles are
		// known to load their pictures.
		waitFor(() -> ((ImageView) tile.findViewById(R.id.imageView)).getDrawable() != null);

		// With a 25-post first page this selects position 19, six from the end, and the test
		// relies on that being close enough to the end for the next page to be requested.
		home.setCurrentItem(first.length() - 6);
		waitFor(() -> home.getAdapter().getCount() > first.length());
		// The next page is asked for after the last id already loaded, and its ids appended to the
		// first page's give the order that both the table and the pager must hold.
		expected.addAll(ids(ws("ToryDaily-GetChronological", "limit=25&last-id=" + expected.get(expected.size() - 1) + "&related=0")));
		assertEquals(expected, savedIds());
		assertEquals(expected.size(), home.getAdapter().getCount());
	}

	/**
	 * Opens the pager from the fourth home tile. It checks the article page's fields and link
	 * routing, then which fragment each template maps to. Finally it checks that paging near the
	 * end appends more posts, one of which arrives without a template and gets it from a later
	 * lookup.
	 */
	@Test
	public void tappedTileOpensPagerAtThatPostWithItsPageByTemplateAndMoreLoadedNearTheEnd() throws Exception {
		MainActivity main = startMain();
		ContentDetailActivity detail = openTile(main, 3);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		List<ToryDailyContent> posts = model().getDataForKey("home");
		ToryDailyContent post = posts.get(3);
		// The pager starts at the tapped tile's position, and that post's view is sent to the
		// tracker as /content/ followed by its id.
		assertEquals(3, pager.getCurrentItem());
		assertTrue(EasyTracker.getTracker().getSent().contains("view /content/" + post.postId));

		// the article part of the page: title, date, category, body in assets/article.html
		View page = page(pager, post.title);
		assertEquals(post.category.toUpperCase(), text(page, R.id.activity_content_category_textView));
		// The date must be an upper-case three-letter weekday, a comma, the month name in
		// capitals, the day number, a comma and a four-digit year.
		assertTrue(text(page, R.id.activity_content_date_textView).matches("[A-Z]{3}, [A-Z]+ \\d+, \\d{4}"));
		WebView body = (WebView) page.findViewById(R.id.content_body_webView);
		// The shadow keeps the last loadDataWithBaseURL call, so this is the HTML built for the
		// body: the post body wrapped in a centred span, plus the span.center style.
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<span class=\"center\">" + post.body + "</span>") && html.contains("span.center"));
		// Link taps go through the page's WebViewClient: a link into the shop opens ShopActivity
		// with the URL in shop_url, while the post's own sharing URL is handed to an ACTION_VIEW
		// intent.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://www.vellazo.com/bags");
		assertEquals("http://www.vellazo.com/bags", nextStarted(detail, ShopActivity.class).getStringExtra("shop_url"));
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, post.sharingURL);
		assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());

		// template to page
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// Calling getItem for each position checks the template-to-fragment mapping for the whole
		// list without scrolling the pager.
		for (int i = 0; i < posts.size(); i++) {
			String t = posts.get(i).template == null ? "" : posts.get(i).template;
			// The three image templates share SingleImageFragment, playlist and video have their
			// own fragments, and any other template, including a missing one read as empty, gives
			// LoadingFragment.
			Class<?> expected = t.matches("stacked-single-image|two-column-single-image|photo-collage") ? SingleImageFragment.class
					: t.equals("playlist") ? AudioFragment.class : t.equals("video") ? VideoFragment.class : LoadingFragment.class;
			assertEquals(t, expected, adapter.getItem(i).getClass());
		}

		// near the end the next chronological page is appended; a post listed without its template
		// ("1005") is a loading page until GetContent fills it
		int count = posts.size();
		// Four from the end of the current list; the wait ends once the adapter has grown past the
		// old count.
		pager.setCurrentItem(count - 4);
		waitFor(() -> pager.getAdapter().getCount() > count);
		// If post 1005 never arrives, at stays -1 and posts.get(-1) throws, which fails the test.
		int at = -1;
		for (int i = 0; i < posts.size(); i++)
			if (posts.get(i).postId.equals("1005"))
				at = i;
		ToryDailyContent listedOnly = posts.get(at);
		assertNull(listedOnly.template);
		// Jumps without smooth scrolling. A loading page has no title view, so page() finds
		// nothing until the content lookup has filled the post in.
		pager.setCurrentItem(at, false);
		assertNull(page(pager, listedOnly.title));
		waitFor(() -> page(pager, listedOnly.title) != null);
		// The lookup writes the template into the same object held in the model's list, and the
		// post's view is then tracked.
		assertEquals("stacked-single-image", listedOnly.template);
		assertTrue(EasyTracker.getTracker().getSent().contains("view /content/1005"));
	}

	/**
	 * Uses the sixth home post for its Shop Now button and the fourth, a collage, for the slide
	 * show. It then exercises the slide show's counter, the tap that hides and shows its bar, the
	 * double-tap zoom and the close button.
	 */
	@Test
	public void singleImagePageShopsAndOpensSlideShowOfItsFullImages() throws Exception {
		ContentDetailActivity detail = openTile(startMain(), 3);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		List<ToryDailyContent> posts = model().getDataForKey("home");
		ToryDailyContent shop = posts.get(5), collage = posts.get(3);
		assertNotNull(shop.shopURL);
		page(pager, shop.title).findViewById(R.id.shopNowBtn).performClick();
		assertEquals(shop.shopURL, nextStarted(detail, ShopActivity.class).getStringExtra("shop_url"));
		// The tracker records the tap as an event whose label is the shop URL and whose value is
		// -1.
		assertTrue(EasyTracker.getTracker().getSent().contains("event Shop Now|URL|" + shop.shopURL + "|-1"));

		View image = page(pager, collage.title).findViewById(R.id.activity_content_image_photo_button);
		// A down and an up at the same point with no delay count as a click on the image, which
		// starts SlideShowActivity.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent slides = nextStarted(detail, SlideShowActivity.class);

		// Builds the slide show from the captured intent, so it gets exactly the extras the detail
		// page sent.
		SlideShowActivity show = Robolectric.buildActivity(SlideShowActivity.class, slides).setup().get();
		ViewPager images = (ViewPager) show.findViewById(R.id.viewPager);
		View bar = show.findViewById(R.id.topBar);
		assertEquals(collage.fullImages.length, images.getAdapter().getCount());
		// The counter is one-based: position 0 reads 1 of N, where N is the number of full images.
		assertEquals("1 of " + collage.fullImages.length, text(bar, R.id.currentItemTxt) + " " + text(bar, R.id.totalItemsTxt));
		images.setCurrentItem(1);
		assertEquals("2", text(bar, R.id.currentItemTxt));

		ModifiedPhotoView photo = null;
		// ViewPager children are not kept in position order, so the page for position 1 is found
		// by the Integer tag each page carries. If that page is not attached, photo stays null and
		// the next line throws.
		for (int i = 0; i < images.getChildCount(); i++)
			if ((Integer) images.getChildAt(i).getTag() == 1)
				photo = (ModifiedPhotoView) images.getChildAt(i).findViewById(R.id.imageView);
		PhotoViewAttacher attacher = photo.getPhotoViewAttacher();
		// Reads the double-tap listener out of the attacher's GestureDetector, so taps can be
		// delivered directly without building the timed event sequences the detector would have to
		// classify.
		GestureDetector.OnDoubleTapListener taps = ReflectionHelpers.getField(ReflectionHelpers.getField(attacher, "mGestureDetector"), "mDoubleTapListener");
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
		taps.onSingleTapConfirmed(tap);
		// Each confirmed single tap toggles the top bar: the first animates it to a Y target of
		// -1, the second back to 0.
		assertEquals(-1f, (Float) ReflectionHelpers.getField(bar.getAnimation(), "mToYValue"), 0f);
		taps.onSingleTapConfirmed(tap);
		assertEquals(0f, (Float) ReflectionHelpers.getField(bar.getAnimation(), "mToYValue"), 0f);
		taps.onDoubleTap(tap); // the mid scale is disabled: straight to max
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the zoom animates frame by frame
		// Allows 0.01 of tolerance, since the animated zoom may stop just short of the exact
		// maximum.
		assertEquals(attacher.getMaxScale(), attacher.getScale(), 0.01f);

		show.findViewById(R.id.closeBtn).performClick();
		assertTrue(show.isFinishing());
	}

	/**
	 * Loads two posts by id, stores them under the audio key and drives the playlist page through
	 * its WebView link handler. A track plays a signed preview, cancel ends it and runs clearAll()
	 * in the page, and moving to another page ends the playing track. A track whose lookup fails
	 * shows an alert and creates no player.
	 */
	@Test
	public void playlistTrackPlaysSignedPreviewUntilCancelOrPageChangeAndFailedLookupAlerts() throws Exception {
		// Two slots filled by index, because the two lookups can finish in either order; the final
		// loop variable lets each callback write to its own slot.
		final ArrayList<ToryDailyContent> posts = new ArrayList<ToryDailyContent>(Arrays.asList(null, null));
		for (final int i : new int[] { 0, 1 })
			model().loadContentWithId(new ToryDailyModelListenerAdapter() {
				@Override
				public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity content, int resultCode) {
					posts.set(i, (ToryDailyContent) content);
				}
			}, i == 0 ? "1006" : "1034");
		waitFor(() -> posts.get(0) != null && posts.get(1) != null);
		model().setDataForKey(posts, "audio");
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		final List<String> sources = new ArrayList<String>();
		// Records every MediaPlayer the app creates and every data source it sets.
		// MediaInfo(30000, 0) gives each clip a 30000 ms length and no preparation delay, so a
		// player reaches STARTED as soon as the looper idles.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add((String) ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(30000, 0);
		});
		Intent intent = new Intent(app(), ContentDetailActivity.class).putExtra("posts_data_key", "audio");
		ContentDetailActivity detail = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		ToryDailyContent post = posts.get(0);
		WebView list = (WebView) page(pager, post.title).findViewById(R.id.activity_audio_playlist_webview);
		String html = shadowOf(list).getLastLoadDataWithBaseURL().data;
		// The first track's row begins with its number and name, the template's placeholder tag
		// has been replaced, and the page carries the clearAll script that cancel calls.
		assertTrue(html.contains(">1. " + post.audioPlayList[0].name + " - ") && !html.contains("<placeholder />") && html.contains("function clearAll()"));

		play(list, "toryburchaudio://playIndex=0");
		waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		// The preview URL must carry an OAuth signature in its query, so the source must have been
		// signed before playback.
		assertTrue(sources.get(0), sources.get(0).matches("http://previews\\.7digital\\.com/clip/30001\\?.*oauth_signature=.*"));
		play(list, "toryburchaudio://cancel");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// Cancel both releases the player and clears the page through a javascript: URL.
		assertEquals("javascript:clearAll()", shadowOf(list).getLastLoadedUrl());

		play(list, "toryburchaudio://playIndex=1");
		waitFor(() -> players.size() == 2 && shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.STARTED);
		// Selecting the other page is enough to end the second track's player, with no cancel
		// link.
		pager.setCurrentItem(1);
		waitFor(() -> shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END);

		// The server's answer for the third track's lookup leads to the preview-failure alert, and
		// the player count stays at 2.
		play(list, "toryburchaudio://playIndex=2");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app().getString(R.string.alert_title_audio_preview_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(2, players.size());
	}

	/**
	 * Gives every clip a one-second preparation delay, so a new request always arrives while the
	 * previous player is still preparing. Asking for another track or pausing the screen must end
	 * a player in that state. A lookup that finishes after the screen is destroyed must show
	 * nothing.
	 */
	@Test
	public void previewStillPreparingStopsOnAnotherTrackOrPauseAndALookupEndingAfterLeavingIsDropped() throws Exception {
		final ArrayList<ToryDailyContent> posts = new ArrayList<ToryDailyContent>(Arrays.asList((ToryDailyContent) null));
		model().loadContentWithId(new ToryDailyModelListenerAdapter() {
			@Override
			public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity content, int resultCode) {
				posts.set(0, (ToryDailyContent) content);
			}
		}, "1006");
		waitFor(() -> posts.get(0) != null);
		model().setDataForKey(posts, "audio");
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The 1000 ms preparation delay keeps each new player preparing, so the second request on
		// the next lines arrives before the first player has started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 1000));
		Intent intent = new Intent(app(), ContentDetailActivity.class).putExtra("posts_data_key", "audio");
		ActivityController<ContentDetailActivity> controller = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup();
		WebView list = (WebView) page((ViewPager) controller.get().findViewById(R.id.viewPager), posts.get(0).title)
				.findViewById(R.id.activity_audio_playlist_webview);

		play(list, "toryburchaudio://playIndex=0");
		waitFor(() -> players.size() == 1);
		play(list, "toryburchaudio://playIndex=1");
		waitFor(() -> players.size() == 2);
		// Two seconds of looper time pass every pending preparation delay: the first player must
		// have been ended, and only the second started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

		play(list, "toryburchaudio://playIndex=0");
		waitFor(() -> players.size() == 3);
		// Pausing while the third player is still preparing must end it once its preparation would
		// have finished.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());

		// the lookup runs at once; its failure arrives after the screen is gone
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.resume();
		play(list, "toryburchaudio://playIndex=2");
		controller.pause().stop().destroy();
		// Delivers the failure only now, after destroy; no alert may appear for a screen that is
		// gone.
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Builds three posts by hand. One has a content image, one has an empty full-images list and
	 * one is a playlist with no tracks. Each must still get a titled page, and recreating the
	 * screen must not throw. A detail screen opened with a key the model does not hold must report
	 * its menu items as not handled and stay open.
	 */
	@Test
	public void pagesOfPostsWithoutImageListsShowAndAScreenWithoutItsListIgnoresItsMenu() throws Exception {
		ArrayList<ToryDailyContent> posts = new ArrayList<ToryDailyContent>();
		// org.json accepts single-quoted strings. Ids and titles come from the list's size when
		// each post is built, giving ids 0, 1, 2 and titles T0, T1, T2.
		for (String json : new String[] { "'template':'stacked-single-image','content-images':['http://127.0.0.1:8089/none.png']",
				"'template':'photo-collage','full-images':[]", "'template':'playlist'" })
			posts.add((ToryDailyContent) new ToryDailyContent().initializeFromJSON(
					new JSONObject("{'post-id':'" + posts.size() + "','title':'T" + posts.size() + "','date':'2013-05-01','body':''," + json + "}"), null));
		model().setDataForKey(posts, "no-images");
		Intent intent = new Intent(app(), ContentDetailActivity.class).putExtra("posts_data_key", "no-images");
		ActivityController<ContentDetailActivity> controller = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewPager);
		for (ToryDailyContent post : posts)
			assertNotNull(post.template, page(pager, post.title));
		// Passes here only if recreating the activity throws nothing.
		controller.recreate(); // turned: the pages come back without their posts

		ContentDetailActivity empty = Robolectric.buildActivity(ContentDetailActivity.class,
				new Intent(app(), ContentDetailActivity.class).putExtra("posts_data_key", "not-in-the-model")).setup().get();
		// clickMenuItem returns whether the activity handled the item, so false means favorite and
		// share did nothing without a post list.
		assertFalse(shadowOf(empty).clickMenuItem(R.id.action_favorite));
		assertFalse(shadowOf(empty).clickMenuItem(R.id.action_share));
		assertFalse(empty.isFinishing());
	}

	/**
	 * Tapping a video page moves the VideoView into the activity's full-screen layout and starts
	 * it. Back leaves full screen without finishing, puts the view back in its frame and pauses
	 * it. Selecting another page also pauses a playing video.
	 */
	@Test
	public void videoGoesFullScreenLeavesItOnBackAndPausesWhenAnotherPageIsSelected() throws Exception {
		ContentDetailActivity detail = openTile(startMain(), 0);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
		ToryDailyContent post = model().getDataForKey("home").get(0);
		// The test relies on the first home post being a video.
		assertEquals("video", post.template);
		ViewGroup frame = (ViewGroup) page(pager, post.title).findViewById(R.id.video_framelayout);
		// The frame's first child is the VideoView, and its URI must be the post's video file.
		VideoView video = (VideoView) frame.getChildAt(0);
		assertEquals(post.video.videoFile, shadowOf(video).getVideoURIString());

		// A lone ACTION_UP is treated as a tap on the video.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(detail.isInFullScreenMode());
		assertSame(detail.getFullScreenLayout(), video.getParent());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		detail.onBackPressed();
		// Lets any posted work from leaving full screen run before the view's parent and state are
		// checked.
		idle();
		assertFalse(detail.isInFullScreenMode() || detail.isFinishing());
		assertSame(frame, video.getParent());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Selecting the next page must pause the video on the page being left.
		pager.setCurrentItem(1);
		idle();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
	}

	/**
	 * The star toggles the first home post in and out of the favorites table, and its menu title
	 * follows the state. The favorites tab then lists only the ids it could show, counting them in
	 * its title. Each row opens the pager at its position or removes itself at once.
	 */
	@Test
	public void starTogglesFavoriteAndFavoritesTabListsOnlyConfirmedOnesWithRemoveAndOpen() throws Exception {
		FavoritesTableManager favorites = new FavoritesTableManager(app());
		favorites.deleteAll();
		MainActivity main = startMain();
		ContentDetailActivity detail = openTile(main, 0);
		String id = model().getDataForKey("home").get(0).postId;
		RoboMenu menu = new RoboMenu(detail);
		// onCreateOptionsMenu builds the items and onPrepareOptionsMenu sets their current state,
		// so the title check needs both calls.
		detail.onCreateOptionsMenu(menu);
		detail.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_share).isVisible());
		assertEquals(app().getString(R.string.action_content_action_bar_favorite), menu.findItem(R.id.action_favorite).getTitle());
		shadowOf(detail).clickMenuItem(R.id.action_favorite);
		assertTrue(favorites.isExists(id));
		assertEquals(app().getString(R.string.action_content_action_bar_unfavorite), menu.findItem(R.id.action_favorite).getTitle());
		shadowOf(detail).clickMenuItem(R.id.action_favorite);
		assertFalse(favorites.isExists(id));
		assertEquals(app().getString(R.string.action_content_action_bar_favorite), menu.findItem(R.id.action_favorite).getTitle());
		// A third click stars the post again, so it is among the favorites when the tab opens.
		shadowOf(detail).clickMenuItem(R.id.action_favorite);
		// Two ids go straight into the table; the later assertions expect 424242 to be gone from
		// it once the tab has loaded.
		favorites.insertNew("1033");
		favorites.insertNew("424242");

		main.findViewById(R.id.btnFavorites).performClick();
		idle();
		ListView list = (ListView) main.findViewById(R.id.favoritesItemList);
		View tab = (View) list.getParent();
		TextView title = (TextView) tab.findViewById(R.id.titleTxtView);
		// Waits until the tab's title shows 2; the table then holds the starred id and 1033, in
		// the order they were inserted.
		waitFor(() -> "Favorites (2)".equals(title.getText().toString()));
		assertEquals(Arrays.asList(id, "1033"), favorites.getAllFavorites());
		// An exact 480 by 800 measure and layout makes the ListView create row views, which
		// getChildAt and performItemClick need.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent open = nextStarted(main, ContentDetailActivity.class);
		// Row 1 opens the pager at index 1, over a list stored in the model whose second post is
		// 1033.
		assertEquals(1, open.getIntExtra("start_index", -1));
		assertEquals("1033", model().getDataForKey(open.getStringExtra("posts_data_key")).get(1).postId);

		((ContentCell) list.getChildAt(0)).getRemoveBtn().performClick();
		// Removing a row updates the title and the table at once, with no wait.
		assertEquals("Favorites (1)", title.getText().toString());
		assertEquals(Arrays.asList("1033"), favorites.getAllFavorites());
		// Lays the list out again so the remaining row becomes child 0 before it is removed.
		list.layout(0, 0, 480, 800);
		((ContentCell) list.getChildAt(0)).getRemoveBtn().performClick();
		assertEquals("Favorites (0)", title.getText().toString());
		// With no favorites left, the tab shows its empty view.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyView).getVisibility());
		assertEquals(0, favorites.getAllFavorites().size());
	}

	// ---------------------------------------------------------------- helpers

	public static ToryDailyApp app() {
		// The application Robolectric created from the manifest, cast to the app class that owns
		// the model.
		return (ToryDailyApp) RuntimeEnvironment.getApplication();
	}

	public static ToryDailyModel model() {
		// One model is shared by every screen and by the tests, which use its data keys to hand
		// post lists to ContentDetailActivity.
		return app().getModel();
	}

	public static void idle() {
		// Runs every task already due on the paused main looper, without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the stub server and AsyncTasks run on real threads); 10 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition before each pass, so one that is already true returns without
		// idling. Otherwise it idles the looper and sleeps 10 ms between checks, giving the server
		// and background threads time to finish, and fails with timed out once the deadline has
		// passed.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	static MainActivity startMain() throws Exception {
		// setup takes the activity through create, start and resume to visible; the home list then
		// loads in the background.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View progress = main.findViewById(R.id.progressLayout);
		// Ready means the progress layout is gone and the home pager has its adapter; tests read
		// tiles only after both.
		waitFor(() -> progress.getVisibility() == View.GONE && homePager(main).getAdapter() != null);
		return main;
	}

	static ViewPager homePager(MainActivity main) {
		return ((PagerContainer) main.findViewById(R.id.pager_container)).getViewPager();
	}

	static HomeContentPage tile(ViewPager home, int index) {
		// Only attached pages are children, and their order need not follow positions, so a tile
		// is matched by its index field; the result is null when that page is not attached.
		for (int i = 0; i < home.getChildCount(); i++)
			if (((HomeContentPage) home.getChildAt(i)).index == index)
				return (HomeContentPage) home.getChildAt(i);
		return null;
	}

	static ContentDetailActivity openTile(MainActivity main, int index) throws Exception {
		// Taps the overlay on top of the tile, takes the intent it started and builds the detail
		// activity from exactly that intent.
		tile(homePager(main), index).findViewById(R.id.imageOverlay).performClick();
		Intent intent = nextStarted(main, ContentDetailActivity.class);
		return Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
	}

	public static Intent nextStarted(android.app.Activity from, Class<?> activity) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk the
		// started activities in order. When nothing was started it returns null, and the next line
		// throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The pager's page showing the post titled so (a loading page has no title). */
	static View page(ViewPager pager, String title) {
		// Searches only attached pages, so a post whose page is off screen or still loading gives
		// null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView t = (TextView) pager.getChildAt(i).findViewById(R.id.activity_content_title_textView);
			if (t != null && title.equals(t.getText().toString()))
				return pager.getChildAt(i);
		}
		return null;
	}

	public static String text(View parent, int id) {
		// Throws if the id is missing under parent or names a view that is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(android.app.Activity activity, int id) {
		// Searches from the decor view, so views anywhere in the activity's window are found.
		return text(activity.getWindow().getDecorView(), id);
	}

	static void play(WebView playlist, String url) {
		// Calls the playlist WebView's client as if the page had navigated to url, which is how
		// the playlist's links reach the app.
		shadowOf(playlist).getWebViewClient().shouldOverrideUrlLoading(playlist, url);
	}

	static List<String> savedIds() {
		List<String> ids = new ArrayList<String>();
		// Keeps the order in which the table returns its rows, which the home test compares with
		// the server's page order.
		for (ToryDailyContent c : new ContentTableManager(app()).getAllSavedContents())
			ids.add(c.postId);
		return ids;
	}

	public static List<String> ids(List<ToryDailyContent> posts) {
		List<String> ids = new ArrayList<String>();
		for (ToryDailyContent post : posts)
			ids.add(post.postId);
		return ids;
	}

	public static List<String> ids(JSONArray posts) throws Exception {
		List<String> ids = new ArrayList<String>();
		// Reads each element's post-id as a string; a missing key throws JSONException.
		for (int i = 0; i < posts.length(); i++)
			ids.add(posts.getJSONObject(i).getString("post-id"));
		return ids;
	}

	/** The stub server's own answer to a web service call (an object answer comes wrapped in an array). */
	public static JSONArray ws(String method, String form) throws Exception {
		// Sends the request to StubServer.ORIGIN, using the app's base path followed by the method
		// name.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.ORIGIN + app().getString(R.string.base_path) + method).openConnection();
		// setDoOutput makes HttpURLConnection send the form as a POST body.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// Sends the form exactly as written, so callers must encode any special characters
		// themselves.
		out.write(form.getBytes("ISO-8859-1"));
		out.close();
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole reply a single token; an empty reply makes next() throw
		// NoSuchElementException.
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// An array reply passes through unchanged and an object reply is wrapped, so a search
		// answer is read as getJSONObject(0).
		return new JSONArray(reply.startsWith("[") ? reply : "[" + reply + "]");
	}
}

/*
 * Covers Urban Airship push handling and the screens around it, using the stub server for web
 * data. setUp fixes the default time zone to UTC-5 and clears the push tags, so tag names, which
 * end in a GMT hour, are predictable; tearDown restores the zone. Pushes are delivered straight to
 * the receiver class the app registered, and the main looper is then drained so dialogs and
 * started activities can be checked. Further tests drive the settings logins, the notification
 * preferences that are saved and turned into tags when their screen stops, and the rating prompt
 * that opens the market listing.
 */
package com.garraren.torydaily.gcm.ua;

import static com.garraren.torydaily.PostsTest.text;
import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.facebook.Session;
import com.garraren.torydaily.MainActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.activity.settings.NotificationSettingsActivity;
import com.garraren.torydaily.activity.settings.SettingsActivity;
import com.garraren.torydaily.model.NotificationsSettings;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.share.TwitterConnect;
import com.garraren.torydaily.share.TwitterLoginActivity;
import com.garraren.torydaily.view.ViewCheckboxValue;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration and delivery, settings, notification preferences, rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Captured when the class loads, before any setUp changes it, so tearDown restores the JVM's
	 * real zone.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	private ToryDailyApp app;

	@BeforeClass
	public static void startStub() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		app = (ToryDailyApp) RuntimeEnvironment.getApplication();
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+5")); // UTC-5, no summer time
		// The tags live in the PushManager singleton and persist between tests, so each test
		// starts with none.
		PushManager.shared().setTags(new HashSet<String>());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Used as a waitFor condition. It becomes true once every given tag is present; other tags may
	 * be present too.
	 */
	private static Callable<Boolean> tagged(final String... tags) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return PushManager.shared().getTags().containsAll(Arrays.asList(tags));
			}
		};
	}

	/**
	 * Metadata arrives asynchronously from the stub server; a test that needs the category list
	 * waits for it first.
	 */
	private void waitForMetadata() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getModel().getMetaData() != null;
			}
		});
	}

	/**
	 * Builds the extras of a push: the alert text, a notification id, and the post reference under
	 * "other.post-id", which the tests fill with either a post id or a shop URL.
	 */
	private static Intent push(String action, String postId) {
		Intent intent = new Intent(action);
		intent.putExtra(PushManager.EXTRA_ALERT, "New post");
		intent.putExtra(PushManager.EXTRA_NOTIFICATION_ID, 7);
		intent.putExtra("other.post-id", postId);
		return intent;
	}

	/** Delivers a push to the receiver class the app registered, as the push service does. */
	private void deliver(Intent intent) throws Exception {
		// getIntentReceiver returns a class, so a new receiver instance is made for each delivery.
		// Draining the looper afterwards runs anything the receiver posted.
		PushManager.shared().getIntentReceiver().newInstance().onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		// Acts on the most recently shown dialog. The looper is then drained so work posted by the
		// click has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startUpRegistersAndTagsTheZipOfTheLastKnownLocation() throws Exception {
		// Registration during app startup must already have produced a push id.
		assertNotNull(PushManager.shared().getPreferences().getPushId());
		assertEquals(IntentReceiver.class, PushManager.shared().getIntentReceiver());
		assertEquals("000000000000", UAirship.getOptions().gcmSender);

		Location soho = new Location(LocationManager.NETWORK_PROVIDER);
		soho.setLatitude(40.7252);
		soho.setLongitude(-73.9983);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, soho);
		app.getModel().getNotificationSettings().localNotifications = true;

		// The zip comes from the last known location set above and is joined to the hour, as in
		// "10012-17". The category tags carry the same hour suffix.
		waitFor(tagged("10012-17", "beauty-17", "food-17", "deal-of-the-day-17"));
		// The derived zip is also saved in preferences as the last known location.
		assertEquals("10012", app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("last_known_location", null));
	}

	@Test
	public void tagsCarryTheHourInGmtAndOnlyEnabledCategories() {
		app.getSharedPreferences("metadata_preferences", Context.MODE_PRIVATE).edit()
				.putString("metadata", "{\"categories\":[\"Beauty\",\"Design\"]}").commit();
		NotificationsSettings settings = new NotificationsSettings();
		settings.localNotifications = true;
		settings.notifyTime = 22;
		// Categories are disabled by their lower-case names. "exclusive item of the day" is not in
		// the metadata, so disabling it removes no tag.
		settings.addToDisabledCategories("design");
		settings.addToDisabledCategories("exclusive item of the day");
		app.getSharedPreferences("notification_preferences", Context.MODE_PRIVATE).edit()
				.putString("nofication_settings", settings.serializeToJSON().toString()).commit();
		app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("last_known_location", "10012").commit();

		// Tags are built from the saved zip plus each metadata category that is not disabled, each
		// ending in a two-digit GMT hour. So Design is dropped and Beauty stays.
		new ToryDailyModel(app).sendUrbanAirshipDeviceTags();
		// 22:00 at UTC-5 is 03:00 GMT
		assertEquals(new HashSet<String>(Arrays.asList("10012-03", "beauty-03")), PushManager.shared().getTags());
	}

	@Test
	public void pushWhileOpenAlertsAndOpensTheShopForAUrlOrThePostForAnId() throws Exception {
		// The activity is given window focus, so it counts as open in the foreground when the push
		// arrives.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();

		// A reference that is a URL leads to the shop screen with that URL as its "shop_url"
		// extra.
		deliver(push(PushManager.ACTION_PUSH_RECEIVED, "https://127.0.0.1:8089/shop/501"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New post", shadowOf(alert).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("https://127.0.0.1:8089/shop/501", shop.getStringExtra("shop_url"));

		deliver(push(PushManager.ACTION_PUSH_RECEIVED, "1034"));
		// Each push shows a new alert rather than reusing the previous one.
		assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		click(DialogInterface.BUTTON_POSITIVE);
		// A numeric reference opens that post in the content detail screen.
		assertOpensPost(activity, "1034");
	}

	/** Waits for the activity to start ContentDetailActivity and checks it opens on the post. */
	private void assertOpensPost(final Activity activity, String postId) throws Exception {
		// A one-element array lets the anonymous Callable hand back the intent it found.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll consumes one started intent; intents for other activities are skipped
				// until ContentDetailActivity appears.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null && next[0].getComponent().getClassName().equals(ContentDetailActivity.class.getName());
			}
		});
		String key = next[0].getStringExtra("posts_data_key");
		// The detail screen receives a key into the model's data and a start index, and the post
		// at that index must be the pushed one.
		assertEquals(postId, app.getModel().getDataForKey(key).get(next[0].getIntExtra("start_index", -1)).postId);
	}

	@Test
	public void openedPushStartsMainWhichOpensThePostOnceHomeHasLoaded() throws Exception {
		// No activity is running here, so the receiver starts MainActivity from the application;
		// the started intent is therefore read from the application's shadow.
		deliver(push(PushManager.ACTION_NOTIFICATION_OPENED, "1034"));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(MainActivity.LAUNCH_MODE_FROM_PUSH, main.getIntExtra(MainActivity.EXTRA_LAUNCH_MODE, 0));
		// Only these two flags are masked out and compared, so other flags may be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
				main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

		// Building MainActivity with the received intent reproduces that launch. It opens the post
		// only after its home content has loaded, which assertOpensPost waits for.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertOpensPost(activity, "1034");
	}

	@Test
	public void settingsLogTwitterAndFacebookInAndOutAndOpenNotifications() throws Exception {
		// Both logins are reset so that the screen starts as "Not Connected" whatever earlier
		// tests did.
		TwitterConnect.getSharedInstance().logout();
		Session.setActiveSession(null);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().start().resume().get();
		assertEquals("Not Connected", text(activity, R.id.twitterValueTxtView));
		assertEquals("Not Connected", text(activity, R.id.fbValueTxtView));

		// Twitter: the login screen starts; its success (saved session + broadcast) shows the name
		activity.findViewById(R.id.twitterLayout).performClick();
		assertEquals(TwitterLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Simulates a successful login. The token, secret and screen name are saved where
		// TwitterConnect reads them, then the authentication broadcast that the settings screen
		// listens for is sent.
		app.getSharedPreferences(app.getString(R.string.twitter_prefs), Context.MODE_PRIVATE).edit()
				.putString(TwitterConnect.TWITTER_OAUTH_TOKEN, "t").putString(TwitterConnect.TWITTER_OAUTH_TOKEN_SECRET, "s")
				.putString(TwitterConnect.TWITTER_SCREEN_NAME, "reader").commit();
		app.sendBroadcast(new Intent(TwitterLoginActivity.TWITTER_AUTHENTICATE_EVENT)
				.putExtra(TwitterLoginActivity.AUTHENTICATION_STATUS, TwitterLoginActivity.AUTHENTICATION_STATUS_AUTHENTICATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("reader", text(activity, R.id.twitterValueTxtView));
		// A click while logged in asks for confirmation, and the positive button logs out.
		activity.findViewById(R.id.twitterLayout).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Not Connected", text(activity, R.id.twitterValueTxtView));
		assertFalse(TwitterConnect.getSharedInstance().isLoggedIn());

		activity.findViewById(R.id.fbLayout).performClick();
		// The looper is drained so the session callback runs and the user name is shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Test User", text(activity, R.id.fbValueTxtView));
		activity.findViewById(R.id.fbLayout).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Not Connected", text(activity, R.id.fbValueTxtView));
		assertFalse(Session.getActiveSession().isOpened());

		activity.findViewById(R.id.notificationLayout).performClick();
		assertEquals(NotificationSettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationPreferencesAreSavedAndTheTagsSentOnLeaving() throws Exception {
		waitForMetadata();
		ActivityController<NotificationSettingsActivity> controller =
				Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
		NotificationSettingsActivity activity = controller.get();
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.categoriesLayout);
		StringBuilder labels = new StringBuilder();
		ViewCheckboxValue style = null;
		for (int i = 0; i < rows.getChildCount(); i += 2) { // rows and dividers alternate
			ViewCheckboxValue row = (ViewCheckboxValue) rows.getChildAt(i);
			// Every category starts enabled.
			assertTrue(row.isChecked());
			labels.append(row.getLabel()).append(',');
			if ("Style".equals(row.getLabel().toString()))
				style = row;
		}
		// The labels come from the metadata categories in this order, with "Style" among them.
		assertEquals("Beauty,Design,Exclusive Item of the Day,Food,Style,Travel,", labels.toString());

		style.performClick();
		assertFalse(style.isChecked());
		activity.findViewById(R.id.localNotificationsView).performClick();
		((Spinner) activity.findViewById(R.id.timeOfDaySpinner)).setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();

		// A fresh model reads the settings back from preferences, which shows they were saved and
		// not only held in memory.
		NotificationsSettings saved = new ToryDailyModel(app).getNotificationSettings();
		assertTrue(saved.isInDisabledCategories("style"));
		assertTrue(saved.localNotifications);
		// The spinner position equals the hour stored in notifyTime, so position 20 means hour 20.
		assertEquals(20, saved.notifyTime);

		// The tags are cleared so that only the ones sent when the screen is left are seen.
		PushManager.shared().setTags(new HashSet<String>());
		controller.pause().stop();
		// Stopping the screen sends the tags. Hour 20 at UTC-5 is 01 GMT, giving the "-01" suffix,
		// and "style-01" is missing because Style was disabled.
		assertTrue(PushManager.shared().getTags().containsAll(Arrays.asList("beauty-01", "deal-of-the-day-01")));
		assertFalse(PushManager.shared().getTags().contains("style-01"));
	}

	@Test
	public void ratingPromptAfterThresholdsOpensTheMarket() {
		// A launch count of 6 and a first launch four days ago, in milliseconds, are set to pass
		// the prompt's thresholds, so the dialog appears as soon as MainActivity starts.
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		// Accepting also stores dontshowagain, so the prompt is not offered again.
		assertTrue(app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
	}
}

/*
 * Drives the post and photo share paths end to end against a local server that records each posted
 * tweet in TWEETS. setUp starts that server, empties TWEETS, clears the Facebook session and logs
 * out of Twitter, so every test starts logged out. The helpers chain the usual flow. tap() presses
 * a button in the latest popup. logIn() completes the web authorisation by following a link from
 * the served authorize page to the callback URL. post() opens the composer and returns the single
 * recorded tweet. The tests check started intents, the feed posts and requests recorded by the
 * Facebook classes, toasts and stored preferences.
 */
package com.garraren.torydaily.share;

import static com.garraren.torydaily.PostsTest.idle;
import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.photofilter.ImageShareActivity;
import com.garraren.torydaily.photofilter.ImageShareFacebookActivity;
import com.garraren.torydaily.photofilter.utils.ImageUtil;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Sharing posts and photos (e-mail, Facebook, Twitter, Instagram), Twitter login and composer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	private final ToryDailyApp app = (ToryDailyApp) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StubServer.start();
		// Tweets from earlier tests are cleared, so that post() can require exactly one tweet.
		StubServer.TWEETS.clear();
		Session.setActiveSession(null);
		// Logging out of the shared Twitter instance means every Twitter share passes through the
		// login screen first.
		TwitterConnect.getSharedInstance().logout();
	}

	/** waitFor, then the main looper once more. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// The extra idle runs whatever the awaited work posted to the main thread before the test
		// goes on.
		waitFor(condition);
		idle();
	}

	/** Presses a button of the share popup last shown. */
	private void tap(int button) {
		// Finds the button in the content of the app's most recent popup, so it must follow the
		// shareContent call or share click that showed that popup.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Logs in through TwitterLoginActivity: the stand-in's authorize page, whose link leads to the callback URL. */
	private void logIn(Intent intent) throws Exception {
		assertEquals(TwitterLoginActivity.class.getName(), intent.getComponent().getClassName());
		TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, intent).setup().get();
		WebView web = (WebView) login.findViewById(R.id.web_view);
		final ShadowWebView shadow = shadowOf(web);
		// Waits for the login screen to load the authorize URL, then fetches that page directly
		// over HTTP.
		await(() -> shadow.getLastLoadedUrl() != null);
		InputStream in = new URL(shadow.getLastLoadedUrl()).openStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// The leading greedy .* with (?s) spans lines, so the regex captures the last href on the
		// page. Reporting that URL as a page start is how the login client sees the callback;
		// login is complete once isLoggedIn turns true.
		shadow.getWebViewClient().onPageStarted(web, page.replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1"), null);
		await(() -> TwitterConnect.getSharedInstance().isLoggedIn());
	}

	/** Opens the composer the given intent starts and presses Post; returns what reached the stand-in. */
	private Map<String, String> post(Intent intent) throws Exception {
		assertEquals(TwitterStatusUpdateActivity.class.getName(), intent.getComponent().getClassName());
		Activity composer = Robolectric.buildActivity(TwitterStatusUpdateActivity.class, intent).setup().get();
		// Counting toasts first lets the wait detect the toast the post produces. That toast must
		// read Shared, the composer must be finishing, and exactly one tweet must have been
		// recorded.
		int toasts = ShadowToast.shownToastCount();
		composer.findViewById(R.id.post_button).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(composer.isFinishing());
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		assertEquals(1, StubServer.TWEETS.size());
		return StubServer.TWEETS.get(0);
	}

	@Test
	public void postIsSharedByEmailFacebookAndTwitter() throws Exception {
		ToryDailyContent post = new ToryDailyContent();
		post.postId = "7";
		post.title = "Spring bags";
		post.sharingURL = "http://127.0.0.1:8089/daily/7";
		post.body = "Straw totes";
		// A plain activity supplies the window and the anchor view that the share popup needs.
		Activity activity = Robolectric.setupActivity(Activity.class);
		View parent = activity.getWindow().getDecorView();
		SharingManager sharing = new SharingManager();

		sharing.shareContent(post, activity, parent, true);
		tap(R.id.emailBtn);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Tory Daily: Spring bags", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The e-mail body is styled text. Its plain text holds the title and the body, and its
		// first link span must carry the post's sharing URL.
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString().contains("Spring bags") && body.toString().contains("Straw totes"));
		assertEquals(post.sharingURL, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

		sharing.shareContent(post, activity, parent, false);
		tap(R.id.fbBtn);
		// Taking the size first gives the index of the feed post this share adds.
		int feeds = WebDialog.getPosted().size();
		await(() -> WebDialog.getPosted().size() > feeds);
		assertEquals(post.sharingURL, WebDialog.getPosted().get(feeds).getString("link"));
		assertTrue(WebDialog.getPosted().get(feeds).getString("actions").contains("Get Tory Daily"));
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());

		sharing.shareContent(post, activity, parent, false);
		tap(R.id.twitterBtn);
		logIn(shadowOf(app).getNextStartedActivity());
		Map<String, String> tweet = post(shadowOf(app).getNextStartedActivity());
		// The status is the subject plus an app tag, then the URL on a new line. A media value of
		// 0 means no image bytes were sent, whereas the photo share reports the PNG's length.
		assertEquals("Tory Daily: Spring bags (via Tory Daily App)\n" + post.sharingURL, tweet.get("status"));
		assertEquals("0", tweet.get("media"));

		// shareContent returns its task, and Cancel must dismiss the popup.
		SharingManager.SharingTask task = sharing.shareContent(post, activity, parent, false);
		tap(R.id.cancelBtn);
		assertFalse(task.isShowing());

		// with no e-mail app the share says so instead of stopping the app
		shadowOf(app).checkActivities(true);
		// With checkActivities on, starting an intent that no activity handles throws; the share
		// catches this and shows a toast instead.
		sharing.shareContent(post, activity, parent, false);
		tap(R.id.emailBtn);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoIsSharedByEmailFacebookTwitterAndInstagram() throws Exception {
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		app.setFramedPhoto(photo);
		ImageShareActivity screen = Robolectric.buildActivity(ImageShareActivity.class).setup().get();
		final File png = ImageUtil.getProcessedImage();
		// The share steps read the processed PNG, and the test treats the media-mounted broadcast
		// from the screen as the sign that the file is in place.
		await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));
		View share = screen.findViewById(R.id.btn_image_share);

		share.performClick();
		tap(R.id.imageShareEmailBtn);
		// The e-mail share starts a chooser. The actual mail intent is inside EXTRA_INTENT and
		// attaches the PNG by file URI, and that file still decodes to red.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(Uri.fromFile(png), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		byte[] saved = java.nio.file.Files.readAllBytes(png.toPath());
		assertEquals(Color.RED, BitmapFactory.decodeByteArray(saved, 0, saved.length).getPixel(5, 5));

		share.performClick();
		tap(R.id.imageShareFbBtn);
		// The Facebook share starts its activity after the tap rather than during it, so the test
		// waits for the activity to appear.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent fb = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageShareFacebookActivity.class.getName(), fb.getComponent().getClassName());
		Activity message = Robolectric.buildActivity(ImageShareFacebookActivity.class, fb).setup().get();
		((EditText) message.findViewById(R.id.fb_post_editview)).setText("My bag");
		message.findViewById(R.id.fb_image_upload_button).performClick();
		await(() -> message.isFinishing());
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		// The last executed request is the photo upload to me/photos, carrying the typed message
		// and the bitmap itself as source.
		Request upload = Request.getExecutedRequests().get(Request.getExecutedRequests().size() - 1);
		assertEquals("me/photos", upload.getGraphPath());
		assertEquals("My bag", upload.getParameters().getString("message"));
		assertEquals(Color.RED, ((Bitmap) upload.getParameters().getParcelable("source")).getPixel(5, 5));

		share.performClick();
		tap(R.id.imageShareTwitterBtn);
		logIn(shadowOf(app).getNextStartedActivity());
		Map<String, String> tweet = post(shadowOf(app).getNextStartedActivity());
		assertEquals("Custom @vellazo filters \u2013 now on the Tory Daily app.", tweet.get("status"));
		// The media value equals the PNG file's length in bytes.
		assertEquals(String.valueOf(png.length()), tweet.get("media"));

		share.performClick();
		tap(R.id.imageShareIntagramBtn);
		// With no Instagram package installed, the button sends the user to its market listing
		// instead.
		assertEquals(Uri.parse("market://details?id=com.instagram.android"), shadowOf(screen).getNextStartedActivity().getData());
		ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
		// Registering an Instagram launcher activity makes the package count as installed, so the
		// second tap sends the photo straight to Instagram.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, launcher);
		share.performClick();
		tap(R.id.imageShareIntagramBtn);
		Intent insta = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, insta.getAction());
		assertEquals("com.instagram.android", insta.getPackage());
		assertNotNull(insta.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void twitterLoginSavesTheTokensAndLogoutClearsThem() throws Exception {
		// A one-slot array lets the anonymous callback write the login status that the test then
		// reads.
		final int[] status = { 0 };
		TwitterConnect.TwitterCallback callback = new TwitterConnect.TwitterCallback() {
			public void loginCallBack(TwitterConnect connect, int s) { status[0] = s; }
			public void statusUpdateCallBack(TwitterConnect connect, int s) { }
			public void imageUploadCallBack(TwitterConnect connect, int s) { }
		};
		TwitterConnect twitter = TwitterConnect.getSharedInstance();
		twitter.showLogin(callback);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The login intent carries the callback URL that the web client watches for.
		assertEquals("torydaily://twitter-callback", intent.getStringExtra(TwitterLoginActivity.TWITTER_CALLBACK_URL));
		logIn(intent);
		assertEquals(TwitterConnect.TwitterCallback.STATUS_SUCCESS, status[0]);
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.twitter_prefs), Context.MODE_PRIVATE);
		// The token, the secret and the user id from the server are stored in the Twitter
		// preferences, and logout empties that preferences file entirely.
		assertEquals("1001-access", prefs.getString(TwitterConnect.TWITTER_OAUTH_TOKEN, null));
		assertEquals("accesssecret", prefs.getString(TwitterConnect.TWITTER_OAUTH_TOKEN_SECRET, null));
		assertEquals(1001L, prefs.getLong(TwitterConnect.TWITTER_USER_ID, 0));
		assertEquals("torydailyfan", twitter.screenName());

		twitter.logout();
		assertFalse(twitter.isLoggedIn());
		assertTrue(prefs.getAll().isEmpty());

		// A refused authorization comes back as a cancel.
		twitter.showLogin(callback);
		TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		WebView web = (WebView) login.findViewById(R.id.web_view);
		// A callback URL that carries denied instead of a verifier is reported as a cancel, and
		// the user stays logged out.
		shadowOf(web).getWebViewClient().onPageStarted(web, "torydaily://twitter-callback?denied=req1", null);
		await(() -> status[0] == TwitterConnect.TwitterCallback.STATUS_CANCLED);
		assertFalse(twitter.isLoggedIn());
	}

	@Test
	public void composerCountsEachUrlAsAShortLinkAndRefusesTooLongTweets() throws Exception {
		Intent intent = new Intent(app, TwitterStatusUpdateActivity.class)
				.putExtra(TwitterStatusUpdateActivity.STATUS_UPDATE_EDITABLE_TEXT, "Hello");
		Activity composer = Robolectric.buildActivity(TwitterStatusUpdateActivity.class, intent).setup().get();
		TextView counter = (TextView) composer.findViewById(R.id.characters_textview);
		EditText text = (EditText) composer.findViewById(R.id.status_edittext);
		// The starting text Hello is 5 characters, which leaves 140 - 5 = 135.
		assertEquals("135", counter.getText().toString());

		String url = "http://www.example.com/daily/7/spring-bags-straw-totes-and-more";
		text.setText("Look " + url + " and www.example.com");
		assertEquals(String.valueOf(140 - 5 - 20 - 5 - 20), counter.getText().toString());
		assertEquals(Color.BLACK, counter.getCurrentTextColor());

		// 141 NUL characters are each replaced by x. A count of -1 turns red, and pressing Post is
		// refused with a dialog, so nothing is sent.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		assertEquals("-1", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		composer.findViewById(R.id.post_button).performClick();
		assertEquals("Twitter messages can only be up to 140 characters long.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(StubServer.TWEETS.isEmpty());
	}
}

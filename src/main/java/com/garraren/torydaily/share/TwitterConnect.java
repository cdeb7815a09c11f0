/*
 * Keeps one shared twitter4j client built from OAuth credentials stored in a private
 * SharedPreferences file, and launches the login and posting activities for callers.
 * TwitterLoginActivity writes the credentials; loadTwitterInfo reads them back into fields and
 * rebuilds the client, and logout clears both the preferences and the fields. showLogin and
 * showStatusUpdateUI each register a BroadcastReceiver on the application context before starting
 * their activity. Each receiver unregisters after one event, converting the activity's status
 * extra into a TwitterCallback code.
 */
package com.garraren.torydaily.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.garraren.torydaily.ToryDailyApp;
import com.vellazo.torydaily.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterConnect
{
  /**
   * Receives results from showLogin and showStatusUpdateUI; status is one of the three constants
   * below, or 0 when the broadcast carried an unrecognised status or none at all.
   */
  public interface TwitterCallback
  {
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CANCLED = 3;

    public void loginCallBack(TwitterConnect connect, int status);

    public void statusUpdateCallBack(TwitterConnect connect, int status);

    public void imageUploadCallBack(TwitterConnect connect, int status);
  }

  private static TwitterConnect sharedInstance;

  private Twitter twitter;
  private String oauthToken;
  private String oauthTokenSecret;
  private String userID;
  private String screenName;

  /**
   * Preference keys shared with TwitterLoginActivity, which writes them after a successful token
   * exchange; the user ID is stored as a long and the other three as strings.
   */
  public static final String TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
  public static final String TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
  public static final String TWITTER_USER_ID = "TWITTER_USER_ID";
  public static final String TWITTER_SCREEN_NAME = "TWITTER_SCREEN_NAME";

  private TwitterConnect()
  {
    loadTwitterInfo();
  }

  public static TwitterConnect getSharedInstance()
  {
    if (sharedInstance == null)
    {
      sharedInstance = new TwitterConnect();
    }

    return sharedInstance;
  }

  public Twitter getTwitterInstance()
  {
    return twitter;
  }

  /**
   * Load Twitter authentication info from storage
   */
  private void loadTwitterInfo()
  {
    Context context = ToryDailyApp.getAppContext();

    SharedPreferences settings =
        context.getSharedPreferences(context.getString(R.string.twitter_prefs),
            Context.MODE_PRIVATE);

    oauthToken = settings.getString(TWITTER_OAUTH_TOKEN, null);
    oauthTokenSecret = settings.getString(TWITTER_OAUTH_TOKEN_SECRET, null);
    // The ID is kept as text, and when nothing is stored the default 0 becomes the string "0", so
    // userID() returns "0" rather than null right after a load.
    userID = String.valueOf(settings.getLong(TWITTER_USER_ID, 0));
    screenName = settings.getString(TWITTER_SCREEN_NAME, null);

    // Must follow the reads above, because the client is configured from the freshly loaded token
    // fields.
    configureTwitterInstance(context);
  }

  public boolean isLoggedIn()
  {
    // Only the token pair decides login state; user ID and screen name are not checked.
    return ((oauthToken != null) && (oauthTokenSecret != null));
  }

  public String userID()
  {
    return userID;
  }

  public String screenName()
  {
    return screenName;
  }

  /**
   * Create a Twitter instance based on the authentication/configuration information from storage
   */
  private void configureTwitterInstance(Context context)
  {
    ConfigurationBuilder configBuilder = new ConfigurationBuilder();
    configBuilder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
    configBuilder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
    // Without both token parts the client carries consumer credentials only, so a half-stored pair
    // counts as logged out, matching isLoggedIn.
    if ((oauthToken != null) && (oauthTokenSecret != null))
    {
      configBuilder.setOAuthAccessToken(oauthToken);
      configBuilder.setOAuthAccessTokenSecret(oauthTokenSecret);
    }
    Configuration conf = configBuilder.build();

    TwitterFactory factory = new TwitterFactory(conf);
    twitter = factory.getInstance();
  }

  /**
   * Log out a prior Twitter session
   */
  public void logout()
  {
    Context context = ToryDailyApp.getAppContext();

    SharedPreferences settings =
        context.getSharedPreferences(context.getString(R.string.twitter_prefs),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(TWITTER_OAUTH_TOKEN);
    editor.remove(TWITTER_OAUTH_TOKEN_SECRET);
    editor.remove(TWITTER_USER_ID);
    editor.remove(TWITTER_SCREEN_NAME);
    // commit writes synchronously, so the stored keys are gone before the fields are cleared and
    // the client is rebuilt without access tokens.
    editor.commit();

    oauthToken = null;
    oauthTokenSecret = null;
    userID = null;
    screenName = null;

    configureTwitterInstance(context);
  }

  /**
   * Start up a Twitter authentication session
   */
  public void showLogin(final TwitterCallback callback)
  {
    final Context context = ToryDailyApp.getAppContext();

    // A new receiver is registered on every call; if showLogin runs twice before a result arrives,
    // both receivers fire on the same broadcast.
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        int status =
            intent.getIntExtra(TwitterLoginActivity.AUTHENTICATION_STATUS, 0);

        // Reloading before the callback means that on success the callback already sees
        // isLoggedIn() true and the new client, since TwitterLoginActivity commits the preferences
        // before broadcasting.
        loadTwitterInfo();
        callback.loginCallBack(TwitterConnect.this, convert(status));

        // Unregistering after the first event makes the receiver one-shot, so later authentication
        // broadcasts never reach this callback.
        context.unregisterReceiver(this);
      }

      private int convert(int inState)
      {
        switch (inState)
        {
          case TwitterLoginActivity.AUTHENTICATION_STATUS_AUTHENTICATED:
            return TwitterCallback.STATUS_SUCCESS;
          case TwitterLoginActivity.AUTHENTICATION_STATUS_FAILED:
            return TwitterCallback.STATUS_FAILED;
          case TwitterLoginActivity.AUTHENTICATION_STATUS_CANCELLED:
            return TwitterCallback.STATUS_CANCLED;
          default:
            // Any other value, including the 0 default when the extra is missing, is passed on as
            // 0, which matches none of the TwitterCallback constants.
            return 0;
        }
      }
    };

    // Registered before the activity starts, so the result broadcast cannot arrive before the
    // receiver is listening; TwitterLoginActivity restricts its intents to this package.
    context.registerReceiver(receiver, new IntentFilter(
        TwitterLoginActivity.TWITTER_AUTHENTICATE_EVENT));

    Intent intent = new Intent(context, TwitterLoginActivity.class);
    intent.putExtra(TwitterLoginActivity.TWITTER_CALLBACK_URL,
        context.getString(R.string.twitter_callback_url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Start up the update status view for sharing
   */
  public void showStatusUpdateUI(String message, final TwitterCallback twitterCallback, final boolean isImageUpload)
  {
    final Context context = ToryDailyApp.getAppContext();

    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // isImageUpload, fixed when showStatusUpdateUI is called, chooses the extra and the
        // callback; updates use codes 1 to 3 and uploads use 4 to 6, so each family needs its own
        // switch.
        if(!isImageUpload) {

          // A missing extra defaults to UPDATE_STATUS_FAILED, so it reaches the callback as
          // STATUS_FAILED rather than 0.
          int status =
              intent.getIntExtra(TwitterStatusUpdateActivity.UPDATE_STATUS,
                  TwitterStatusUpdateActivity.UPDATE_STATUS_FAILED);

          twitterCallback.statusUpdateCallBack(TwitterConnect.this, convert(status));
        } else {

          int status =
              intent.getIntExtra(TwitterStatusUpdateActivity.UPLOAD_STATUS,
                  TwitterStatusUpdateActivity.UPLOAD_STATUS_FAILED);
          twitterCallback.imageUploadCallBack(TwitterConnect.this, convertUpload(status));
        }

        context.unregisterReceiver(this);
      }

      private int convert(int inState)
      {
        switch (inState)
        {
          case TwitterStatusUpdateActivity.UPDATE_STATUS_SUCCESS:
            return TwitterCallback.STATUS_SUCCESS;
          case TwitterStatusUpdateActivity.UPDATE_STATUS_FAILED:
            return TwitterCallback.STATUS_FAILED;
          case TwitterStatusUpdateActivity.UPDATE_STATUS_CANCELLED:
            return TwitterCallback.STATUS_CANCLED;
          default:
            return 0;
        }
      }

      private int convertUpload(int inState)
      {
        switch (inState)
        {
          case TwitterStatusUpdateActivity.UPLOAD_STATUS_SUCCESS:
            return TwitterCallback.STATUS_SUCCESS;
          case TwitterStatusUpdateActivity.UPLOAD_STATUS_FAILED:
            return TwitterCallback.STATUS_FAILED;
          case TwitterStatusUpdateActivity.UPLOAD_STATUS_CANCELLED:
            return TwitterCallback.STATUS_CANCLED;
          default:
            return 0;
        }
      }
    };

    // The filter must match the event the activity broadcasts for the chosen UPDATE_TYPE:
    // IMAGE_UPLOAD_EVENT after an upload, STATUS_UPDATE_EVENT after a plain post.
    if(isImageUpload) {
      context.registerReceiver(receiver,
          new IntentFilter(TwitterStatusUpdateActivity.IMAGE_UPLOAD_EVENT));
    } else {
      context.registerReceiver(receiver,
          new IntentFilter(TwitterStatusUpdateActivity.STATUS_UPDATE_EVENT));
    }

    Intent intent = new Intent(context, TwitterStatusUpdateActivity.class);
    intent.putExtra(TwitterStatusUpdateActivity.STATUS_UPDATE_EDITABLE_TEXT, message);
    if(isImageUpload) {
      intent.putExtra(TwitterStatusUpdateActivity.UPDATE_TYPE,
          TwitterStatusUpdateActivity.UPDATE_TYPE_IMAGE);
    } else {
      intent.putExtra(TwitterStatusUpdateActivity.UPDATE_TYPE,
          TwitterStatusUpdateActivity.UPDATE_TYPE_STATUS);
    }

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}

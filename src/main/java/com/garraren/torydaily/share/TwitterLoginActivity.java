package com.garraren.torydaily.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.vellazo.torydaily.R;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Displays a modal login form for authenticating with Twitter.
 */
public class TwitterLoginActivity extends Activity
{
	/**
	 * The action and extra are read by the receiver in TwitterConnect.showLogin. The three status
	 * values are mapped there to TwitterCallback codes.
	 */
	public static final String TWITTER_AUTHENTICATE_EVENT = "TWITTER_AUTHENTICATE_EVENT";
	public static final String AUTHENTICATION_STATUS = "AUTHENTICATION_STATUS";
	public static final int AUTHENTICATION_STATUS_AUTHENTICATED = 1;
	public static final int AUTHENTICATION_STATUS_FAILED = 2;
	public static final int AUTHENTICATION_STATUS_CANCELLED = 3;
	public static final String TWITTER_CALLBACK_URL = "TWITTER_CALLBACK_URL";
	
	private WebView webView;
	private Twitter twitter;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_login);

		// The starting intent must carry extras with this key. The scheme and host of this URL
		// mark the end of the login flow.
		final String callbackURL = getIntent().getExtras().getString(TWITTER_CALLBACK_URL);

		// The request token and the access token must come from the same client. twitter4j keeps
		// the request token inside the instance, and getOAuthAccessToken(verifier) depends on it.
		twitter = TwitterConnect.getSharedInstance().getTwitterInstance();

		
		webView = (WebView) findViewById(R.id.web_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				/* 
				 * Return false so that URL loading is NOT overridden and the WebView callbacks below
				 * can follow the stages of the Twitter authentication process.
				 */
				return false;
			}

			// Only the scheme and host are compared, so any path or query on the callback still
			// matches.
			private boolean isCallbackURI(Uri uri)
			{
				Uri callbackUriObject = Uri.parse(callbackURL);

				return (uri.getScheme().equals(callbackUriObject.getScheme()) &&
						uri.getHost().equals(callbackUriObject.getHost()));
			}

			// A failed load of the callback address counts as completion. Any other load error is
			// broadcast as a failed login.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Check if the callback url was reached, in which case authentication has completed
				Uri uri = Uri.parse(failingUrl);
				if (isCallbackURI(uri))
				{
					authenticationCompleted(uri);
					// Load an empty HTML page in place of the error display
					view.loadData("<html><head></head><body></body></html>", "text/html", "utf-8");
				}
				else
				{
					broadcastLoginFailure(false);
				}

				showProgressBar(false);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				showProgressBar(true);

				Uri uri = Uri.parse(url);
				// The callback is caught here too, before the page loads; stopLoading keeps the
				// WebView from requesting it.
				if(isCallbackURI(uri)) 
				{
					// Stop loading the callback URL
					view.stopLoading();

					authenticationCompleted(uri);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				showProgressBar(false);
			}
		});
		
		// Get a request token in the background. This call blocks so do it in the background and call loadUrl only when
		// the request token has been obtained.
		AsyncTask<Integer, Integer, String> task = new AsyncTask<Integer, Integer, String>()
		{
			@Override
			protected String doInBackground(Integer... params)
			{
				String authURL = null;

				try 
				{
					RequestToken requestToken = twitter.getOAuthRequestToken(callbackURL);
					authURL = requestToken.getAuthenticationURL();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return authURL;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				// null means the request-token call threw; the exception was only logged.
				if (result != null)
				{
					webView.loadUrl(result);
				}
				else
				{
					broadcastLoginFailure(false);
					showProgressBar(false);
				}
			}
		};
		task.execute(0);
		
		showProgressBar(true);
	}
	
	// Called when the callback URL has been reached
	private void authenticationCompleted(Uri uri)
	{
		// Verify the OAuth token
		final String oauthToken = uri.getQueryParameter("oauth_token");
		// The oauth_token is only checked for being present. Only the verifier is sent, and it is
		// paired with the request token held in the client.
		final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
		if ((oauthToken != null) && (oauthVerifier != null))
		{
			AsyncTask<String, Integer, AccessToken> verificationTask = new AsyncTask<String, Integer, AccessToken>()
			{
				@Override
				protected AccessToken doInBackground(String... params)
				{
					String oAuthVerifier = params[0];
					AccessToken accessToken = null;

					try 
					{
						accessToken = twitter.getOAuthAccessToken(oAuthVerifier);
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					return accessToken;
				}
				
				@Override
				protected void onPostExecute(AccessToken token)
				{
					showProgressBar(false);

					if (token != null)
					{
						// Save authentication info in standard storage and broadcast success
						String oauthToken = token.getToken();
						String oauthSecret = token.getTokenSecret();
						// commit() finishes before the broadcast, so the reload in
						// TwitterConnect's receiver reads the new values.
						if ((oauthToken != null) && (oauthSecret != null))
						{
							SharedPreferences settings = getSharedPreferences(getString(R.string.twitter_prefs), 
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(TwitterConnect.TWITTER_OAUTH_TOKEN, oauthToken);
							editor.putString(TwitterConnect.TWITTER_OAUTH_TOKEN_SECRET, oauthSecret);
							editor.putLong(TwitterConnect.TWITTER_USER_ID, token.getUserId());
							editor.putString(TwitterConnect.TWITTER_SCREEN_NAME, token.getScreenName());
							editor.commit();

							broadcastLoginSuccess();
						}
						else
						{
							// Broadcast that the login failed (not cancelled by the user)
							broadcastLoginFailure(false);
						}
					}
					else
					{
						// Broadcast that the login failed (not cancelled by the user)
						broadcastLoginFailure(false);
					}
				}
			};
			verificationTask.execute(oauthVerifier);

			showProgressBar(true);
		}
		else
		{
			// Check if user canceled the connection
			String deniedMessage = uri.getQueryParameter("denied");
			boolean userCancelled = false;
			// A "denied" parameter counts as a user cancel. Without it, a callback that lacks the
			// token or the verifier counts as a failure.
			if (deniedMessage != null)
			{
				userCancelled = true;
			}

			broadcastLoginFailure(userCancelled);
		}
	}
	
	private void showProgressBar(boolean enable)
	{
		progressBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		// The WebView stays disabled while a request is in flight.
		webView.setEnabled(!enable);
	}
	
	private void broadcastLoginFailure(boolean userCancelled)
	{
		// Limited to this package so only this app's receivers get it. Each broadcast here also
		// finishes the activity.
		Intent broadcastIntent = new Intent(TWITTER_AUTHENTICATE_EVENT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra(AUTHENTICATION_STATUS,
				(userCancelled ? AUTHENTICATION_STATUS_CANCELLED : AUTHENTICATION_STATUS_FAILED));
		sendBroadcast(broadcastIntent);

		finish();
	}
	
	private void broadcastLoginSuccess()
	{
		Intent broadcastIntent = new Intent(TWITTER_AUTHENTICATE_EVENT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra(AUTHENTICATION_STATUS, AUTHENTICATION_STATUS_AUTHENTICATED);
		sendBroadcast(broadcastIntent);

		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back counts as a user cancel, and super still handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			broadcastLoginFailure(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}

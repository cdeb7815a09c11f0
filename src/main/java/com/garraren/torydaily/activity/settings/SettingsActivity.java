/*
 * Shows whether Twitter and Facebook are connected, lets the user log in or out of each, and opens
 * the notification settings screen. The two account strings start as "Not Connected" in loadData,
 * are changed by the login and logout callbacks, and reach the screen only through
 * bindDataAndRefresh, which copies them into the two text views. Clicking a row checks whether
 * that service is logged in: if so, a confirmation dialog leads to logout, and otherwise the login
 * flow starts. For Facebook, an opened session first shows "Connected", then an async Graph
 * request replaces that with the user's name. The options menu starts other activities or closes
 * this one.
 */
package com.garraren.torydaily.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.activity.MenuActivity;
import com.garraren.torydaily.activity.search.SearchResultsActivity;
import com.garraren.torydaily.activity.stores.StoresActivity;
import com.garraren.torydaily.photofilter.ImageCaptureActivity;
import com.garraren.torydaily.share.TwitterConnect;
import com.garraren.torydaily.support.AlertManager;
import com.vellazo.torydaily.R;

public class SettingsActivity extends BaseActivity {

	private String twitterAccount;
	private String fbAccount;
	private ViewGroup twitterLayout;
	private ViewGroup fbLayout;
	private ViewGroup notificationLayout;
	private TextView twitterValueTxtView;
	private TextView fbValueTxtView;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_settings);
		bindViews();
		loadData();
		bindDataAndRefresh();
		EasyTracker.getTracker().sendView("/settings");
	}
	
	private void logIntoFacebook() 
	{
		// true lets the Facebook SDK show its login UI, unlike the silent reopen in loadData.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,Exception exception) 
            {
                // The callback can fire for states other than opened; only an open session changes
                // the display.
                if (session.isOpened()) 
                {
                	fbAccount = "Connected";
                	bindDataAndRefresh();
                	getFbUserNameAndUpdateUI(session);
                }
             }
          });
	}
	
	private void logIntoTwitter()
	{
		final TwitterConnect twitter = TwitterConnect.getSharedInstance();
		twitter.showLogin(new TwitterConnect.TwitterCallback() {
			
			@Override
			public void statusUpdateCallBack(TwitterConnect connect, int status) {
			}
			
			@Override
			public void loginCallBack(TwitterConnect connect, int status) 
			{
				// Any status other than success or failure is ignored and leaves the display
				// unchanged.
				if(status == STATUS_SUCCESS)
				{
					twitterAccount = twitter.screenName();
					bindDataAndRefresh();
				}
				else if(status == STATUS_FAILED)
				{
					Toast.makeText(SettingsActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
				}
					
			}
			
			@Override
			public void imageUploadCallBack(TwitterConnect connect, int status) {
			}
		});
	}
	
	private void askConfirmationAndlogOutFacebook()
	{
		// Without an active session no dialog appears and nothing changes.
		if (Session.getActiveSession() != null) 
		{
			AlertManager.showAlert(SettingsActivity.this, R.string.alert_title_fb_logout_confirm,
					R.string.alert_message_fb_logout_confirm,
					R.string.alert_button_logout, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Clearing the token also stops the silent reopen in loadData from
							// restoring this session next time.
							Session.getActiveSession().closeAndClearTokenInformation();
							fbAccount = "Not Connected";
							bindDataAndRefresh();
						}
					}, R.string.alert_button_cancel, null);
		}
	}
	
	private void askConfirmationAndLogOutTwitter()
	{
		// No login check here; onClick calls this only when isLoggedIn is true.
		AlertManager.showAlert(SettingsActivity.this, R.string.alert_title_twitter_logout_confirm,
				R.string.alert_message_twitter_logout_confirm,
				R.string.alert_button_logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						TwitterConnect.getSharedInstance().logout();
						twitterAccount = "Not Connected";
						bindDataAndRefresh();
					}
				}, R.string.alert_button_cancel, null);
	}
	
 	
	private void getFbUserNameAndUpdateUI(Session session)
	{
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
	          // callback after Graph API response with user object
	          @Override
	          public void onCompleted(GraphUser user, Response response) {
	          	// A null user, for example after a failed request, leaves the label at
	          	// "Connected".
	          	if(user!=null)
	          	{
		          	SettingsActivity.this.fbAccount = user.getName();
	          		bindDataAndRefresh();
	          	}
	          }
	        });
	}
	
	@Override
	protected boolean shouldShowOptionsButton() 
	{
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance, and only items it does not handle reach the
		// switch.
		boolean isItemSelected = super.onOptionsItemSelected(item);
		if(!isItemSelected)
		{
			switch (item.getItemId()) 
			{
				case R.id.action_settings:
					finish();
					isItemSelected = true;
					break;
					
				case R.id.action_search:
					Intent i = new Intent(getApplicationContext(),SearchResultsActivity.class);
					// REORDER_TO_FRONT brings an existing instance of the target to the front
					// instead of creating a second one.
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					isItemSelected = true;
					break;
					
				case R.id.action_camera:
					i = new Intent(getApplicationContext(),ImageCaptureActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					isItemSelected = true;
					break;
					
				case R.id.action_menu:
					i = new Intent(getApplicationContext(),MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					isItemSelected = true;
					break;
					
				case R.id.action_store:
					i = new Intent(getApplicationContext(),StoresActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					isItemSelected = true;
					break;
				default:
					// Unknown items return false so they are left to other handlers.
					isItemSelected = false;
					break;
			}
		}
		return isItemSelected;
	}
	
	private void bindViews()
	{
		twitterLayout = (ViewGroup) findViewById(R.id.twitterLayout);
		fbLayout = (ViewGroup) findViewById(R.id.fbLayout);
		notificationLayout = (ViewGroup) findViewById(R.id.notificationLayout);
		twitterValueTxtView = (TextView) findViewById(R.id.twitterValueTxtView);
		fbValueTxtView = (TextView) findViewById(R.id.fbValueTxtView);
		// The activity itself is the listener; onClick tells the rows apart by comparing view
		// identity.
		twitterLayout.setOnClickListener(this);
		fbLayout.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
	}
	
	private void loadData()
	{
		// Defaults set before the checks below, which overwrite them only when a service is
		// connected.
		twitterAccount = "Not Connected";
		fbAccount = "Not Connected";
		
    	// false means no login UI; this only reopens a session the SDK already has cached.
    	Session.openActiveSession(this, false, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,Exception exception) 
            {
                if (session.isOpened()) 
                {
                	fbAccount = "Connected";
                	bindDataAndRefresh();
                	getFbUserNameAndUpdateUI(session);
                }
             }
          });
    	
		TwitterConnect twitter = TwitterConnect.getSharedInstance();
		// Twitter state is read at once, unlike Facebook's callback, so the first
		// bindDataAndRefresh already shows the screen name.
		if(twitter.isLoggedIn())
		{
			twitterAccount = twitter.screenName();
		}
	}
	
	private void bindDataAndRefresh()
	{
		// Falls back to "Not Connected" when a value is null, for example if screenName returned
		// null.
		twitterValueTxtView.setText(twitterAccount!=null?twitterAccount:"Not Connected");
		fbValueTxtView.setText(fbAccount!=null?fbAccount:"Not Connected");
	}
	
	@Override
	public void onClick(View v) 
	{
		// The base class handles its own views first; the checks below act only on this screen's
		// three rows.
		super.onClick(v);
		if(v==twitterLayout)
		{
			TwitterConnect twitter = TwitterConnect.getSharedInstance();
			if(twitter.isLoggedIn())
			{
				askConfirmationAndLogOutTwitter();
			}
			else
			{
				//log into twitter
				logIntoTwitter();
			}
		}
		else if(v==fbLayout)
		{
			// Checks that the session is open, not just present, so a closed session leads to
			// login rather than the logout dialog.
			if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			{
				askConfirmationAndlogOutFacebook();
			}
			else
			{
				//log In Facebook
				logIntoFacebook();
			}	
		}
		else if(v==notificationLayout)
		{
			Intent i = new Intent(getApplicationContext(), NotificationSettingsActivity.class);
			startActivity(i);
		}
	}

}

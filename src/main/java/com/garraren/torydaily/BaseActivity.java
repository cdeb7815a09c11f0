/*
 * Base activity that gives every screen a shared frame: a substitute action bar, a full-screen
 * overlay, and a container that subclasses fill through setInternalContentView. onCreate chooses
 * between the platform action bar, reached only through reflection on API 11 and later, and the
 * fake bar, and subclasses steer this with shouldShowActionBar and shouldShowOptionsButton. While
 * the activity lives it listens for push broadcasts. Each broadcast stores the post id in postId
 * and, if the window has focus, shows a dialog whose OK button opens either a shop web page for
 * URL ids or the content detail screen for other ids. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.garraren.torydaily;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyModelListenerAdapter;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.Manifest;
import com.vellazo.torydaily.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Computed once in onCreate; every reflective action-bar call checks it, so below API 11 those
	 * calls do nothing.
	 */
	private boolean isActionBarSupported;
	
	private LinearLayout baseLayout;
	private RelativeLayout fakeActionBar;
	private ImageButton optionsBtn;
	
	private ViewGroup fullScreenLayout;
	
	/**
	 * The last post id delivered by a push broadcast. The dialog's OK handler reads it at tap
	 * time, so a newer broadcast that arrives before the tap replaces it.
	 */
	String postId=null;

	private ContentTableManager.ContentCursor cursor;

	private ViewPager pager;

	private LinearLayout progressLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isActionBarSupported = isActionBarSupported();
		setContentView(R.layout.activity_base);
		
		baseLayout = (LinearLayout)findViewById(R.id.baseLayout);
		fakeActionBar = (RelativeLayout)findViewById(R.id.fakeActionBar);
		optionsBtn = (ImageButton)findViewById(R.id.optionsBtn);
		optionsBtn.setOnClickListener(this);
		
		fullScreenLayout = (ViewGroup)findViewById(R.id.fullScreenLayout);
		// A click listener makes the overlay clickable, so it consumes taps instead of letting
		// them reach the views underneath while full-screen mode is on.
		fullScreenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		if (shouldShowActionBar()) {
			// The fake bar appears only where no platform action bar exists; on API 11 and later
			// the real bar is used.
			this.showFakeActionBar(! isActionBarSupported);
			optionsBtn.setVisibility( shouldShowOptionsButton() ? View.VISIBLE : View.GONE);
		}
		else {
			this.showFakeActionBar(false);
			// For subclasses that opt out, both the fake bar and, on API 11 and later, the real
			// bar are hidden.
			hideActionBarUsingReflection();
		}
		
		// Making the home icon clickable lets taps on it arrive in onOptionsItemSelected as
		// android.R.id.home.
		setEnableHomeButton(true);
		
		IntentFilter iFilter = new IntentFilter("com.torydaily.messages.push.received");
		// Only senders holding the app's signature permission (its own push receiver) reach it.
		registerReceiver(pushNotificationListner, iFilter, Manifest.permission.C2D_MESSAGE, null);
		
		
	}

	/**
	 * Cancels the status bar notification whose id came with the broadcast, so the in-app dialog
	 * takes its place.
	 */
	private void removeStatusBarNotification(int id) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		mNotificationManager.cancel(id);

	}
	private void checkStatusAndDisplayNotificationMessage(String message,int id) 
	{
		if(hasWindowFocus()) {
			removeStatusBarNotification(id);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        if(message != null) 
	        {
	        	if(postId == null) {
	        		builder.setMessage(message)
	        		.setPositiveButton("OK", null)
	        		.create();
	        	} else {
		           	builder.setMessage(message)
		    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				if(postId.startsWith("http://") || postId.startsWith("https://"))
		    				{
		    					showWebView();
		    				}
		    				else
		    				{
		    					showDetailView();
		    				}
		    			}
		    		})
		    		.setNegativeButton("Cancel", null)
		    		.create();
	        	}
	        	
	        	
	        }
	        builder.show();
		}
		 
	}
	
	/**
	 * Asks the app model for a chronological reload. When the reload finishes, it rereads all
	 * saved rows from the local table rather than using the callback's array, keeps only non-shop
	 * posts (those with no shopURL), and finds the pushed post among them. Example: saved
	 * [A(shop), B, C] with postId "C" gives contentPosts [B, C] and clickedIndex 1.
	 */
	private void showDetailView()
	{
	    ToryDailyApp app = (ToryDailyApp) getApplication();
		ToryDailyModel model = app.getModel();
		model.loadContentListChronological(new ToryDailyModelListenerAdapter() {
			@Override
			public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode, ToryDailyContent[] content) {
				ContentTableManager tblMgr = new ContentTableManager(getApplicationContext());
				ArrayList<ToryDailyContent> content_ = tblMgr.getAllSavedContents();
				ArrayList<ToryDailyContent> contentPosts = new ArrayList<ToryDailyContent>();
				int clickedIndex = -1;
				boolean postExists = false;
				for (ToryDailyContent post : content_) {
					boolean currentPostIsShop = true;
					if (!Utils.IsNotNull(post.shopURL)) {
						contentPosts.add(post);
						currentPostIsShop = false;
					}
					// A match counts only for a post that was just added, so clickedIndex is
					// always a valid index into contentPosts.
					if (post.postId.equals(postId) && !currentPostIsShop) {
						clickedIndex = contentPosts.size() - 1;
						postExists = true;
					}
				}

				String dataKey = "home";
				if (clickedIndex == -1) {
					ToryDailyContent blankContent = new ToryDailyContent();
					blankContent.postId = postId;
					contentPosts.add(0, blankContent);
					clickedIndex = 0;
				}

				// ContentDetailActivity looks up the list in the model by dataKey, so
				// setDataForKey must run before startActivity. The screen opens only when the post
				// was found among the saved non-shop posts.
				if(postExists) {
					 ToryDailyApp app = (ToryDailyApp) getApplication();
					 ToryDailyModel appModel = app.getModel();
					 appModel.setDataForKey(contentPosts, dataKey);

					 Intent intent = new Intent(getApplicationContext(), ContentDetailActivity.class);
					 intent.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
					 intent.putExtra(ContentDetailActivity.EXTRA_START_INDEX, clickedIndex);
			    	 intent.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_CHRONOLOGICAL);
					 startActivity(intent);
				}
			}
		 });
	}
	
	
	/**
	 * For URL ids the whole postId is passed on as the shop URL.
	 */
	private void showWebView()
	{
		Intent intent = new Intent(BaseActivity.this, ShopActivity.class);
		intent.putExtra(ShopActivity.EXTRA_SHOP_URL, postId);
	    startActivity(intent);
	}
	
	
	/**
	 * Forwards every result to the active Facebook session, so login flows that a subclass starts
	 * can finish.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(pushNotificationListner);
		super.onDestroy();
	}
	
	private final BroadcastReceiver pushNotificationListner = new BroadcastReceiver() { 	         
		@Override      
		public void onReceive(Context context, Intent intent) 
		{   

			// Expects the extras msg, other.post-id and id, with id defaulting to 0. postId is
			// overwritten before the dialog is built.
			String msg = intent.getStringExtra("msg");
			postId = intent.getStringExtra("other.post-id");
			int id = intent.getIntExtra("id", 0);
			checkStatusAndDisplayNotificationMessage(msg, id);
			Log.i("Base","Broadcast received id: " + String.valueOf(id));
			Log.i("Base","Broadcast received msg: " + msg);
			Log.i("Base","Broadcast Extras: " + postId);
		}  
	}; 
	
	/**
	 * Subclass hook: the bar is shown by default.
	 */
	protected boolean shouldShowActionBar() {
		return true;
	}
	
	/**
	 * Subclass hook: the options button is hidden by default.
	 */
	protected boolean shouldShowOptionsButton() {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		
		if (! handled) {
			// Home/Up from any screen other than MainActivity returns to it. CLEAR_TOP finishes
			// the activities stacked above an existing instance. In MainActivity itself the item
			// is left unhandled here.
			if (item.getItemId() == android.R.id.home && ! (this instanceof MainActivity) ) {
				Intent i = new Intent(this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * Calls ActionBar.setDisplayHomeAsUpEnabled through reflection, so ActionBar is never
	 * referenced directly. Every listed reflection failure is swallowed, which makes the call a
	 * silent no-op.
	 */
	public void setDisplayHomeAsUpEnabled(boolean b) {
		if (isActionBarSupported) {
			try {
				Method m = this.getClass().getMethod("getActionBar");
				Object actionBar = m.invoke(this);
			
				m = actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class);
				m.invoke(actionBar, b);
			}
			catch (SecurityException e) {
			}
			catch (NoSuchMethodException e) {
			} 
			catch (IllegalArgumentException e) {
			}
			catch (IllegalAccessException e) {
			} 
			catch (InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Same reflective pattern for setHomeButtonEnabled; failures are ignored.
	 */
	public void setEnableHomeButton(boolean b) {
		if (isActionBarSupported) {
			try {
				Method m = this.getClass().getMethod("getActionBar");
				Object actionBar = m.invoke(this);
			
				m = actionBar.getClass().getMethod("setHomeButtonEnabled", boolean.class);
				m.invoke(actionBar, b);
			}
			catch (SecurityException e) {
			}
			catch (NoSuchMethodException e) {
			} 
			catch (IllegalArgumentException e) {
			}
			catch (IllegalAccessException e) {
			} 
			catch (InvocationTargetException e) {
			}
		}
	}
	
	public ViewGroup getFullScreenLayout() {
		return fullScreenLayout;
	}
	
	/**
	 * The overlay's visibility is the only record of full-screen mode; isInFullScreenMode reads it
	 * back.
	 */
	public void enableFullScreenMode(boolean b) {
		if (b) {
			fullScreenLayout.setVisibility(View.VISIBLE);
		}
		else {
			fullScreenLayout.setVisibility(View.GONE);
		}
	}
	
	public boolean isInFullScreenMode() {
		return (fullScreenLayout.getVisibility() == View.VISIBLE);
	}
	
	private boolean isActionBarSupported() {
		int sdkVersion = Build.VERSION.SDK_INT;
		
		// HONEYCOMB is API level 11, the first level with a platform action bar.
		return (sdkVersion >= Build.VERSION_CODES.HONEYCOMB);
	}
	
	/**
	 * Hides the platform bar reflectively; any listed reflection failure leaves the bar as it was.
	 */
	private void hideActionBarUsingReflection() {
		if (isActionBarSupported) {
			try {	
				Method m = this.getClass().getMethod("getActionBar");
				Object actionBar = m.invoke(this);
			
				m = actionBar.getClass().getMethod("hide");
				m.invoke(actionBar);
			}
			catch (SecurityException e) {
			}
			catch (NoSuchMethodException e) {
			} 
			catch (IllegalArgumentException e) {
			}
			catch (IllegalAccessException e) {
			} 
			catch (InvocationTargetException e) {
			}
		}
	}
	
	private void showFakeActionBar(boolean b) {
		fakeActionBar.setVisibility( b ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Keeps baseLayout's first child and removes any child at index 1 before inflating the new
	 * layout as the last child. Repeated calls with one-root layouts therefore replace the content
	 * rather than stack it.
	 */
	public void setInternalContentView(int layoutResID) {
		
		if (baseLayout.getChildCount() > 1) {
			baseLayout.removeViewAt(1);
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(layoutResID, baseLayout);
	}

	@Override
	public void onClick(View v) {
		// The options button is visible only when a subclass enables it, and it opens the same
		// options menu as the menu key.
		if (v == optionsBtn) {
			openOptionsMenu();
		}
	}
}

/*
 * Main screen with Home, Favorites and Shop tabs. Tab view callbacks drive loadTabContent, which
 * creates each tab's fragment once and afterwards only hides and shows fragments inside
 * R.id.tabContent, so they keep their state. The Shop tab is intercepted to open ShopActivity
 * instead. Clicks in the Home and Favorites fragments come back here: the activity stores the list
 * in the app model under a data key and opens ContentDetailActivity. When the activity is launched
 * from a push, the post id waits in launchPostId until the home fragment reports a load, and then
 * that post is opened once.
 */
package com.garraren.torydaily;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.activity.MenuActivity;
import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.activity.search.SearchResultsActivity;
import com.garraren.torydaily.activity.settings.SettingsActivity;
import com.garraren.torydaily.activity.stores.StoresActivity;
import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.fragment.FavoritesFragment;
import com.garraren.torydaily.fragment.HomeFragment;
import com.garraren.torydaily.fragment.ShopFragment;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.photofilter.ImageCaptureActivity;
import com.garraren.torydaily.support.AppRater;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.MainTabView;
import com.vellazo.torydaily.R;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements MainTabView.MainTabViewListner, HomeFragment.HomeFragmentListner, FavoritesFragment.FavoritesFragmentListner {

	public static final String EXTRA_LAUNCH_MODE    = "launch_mode";
	public static final String EXTRA_LAUNCH_POST_ID = "launch_post_id";
	
	/**
	 * The only launch mode recognised; any other value, including the default 0, means a normal
	 * launch.
	 */
	public static final int LAUNCH_MODE_FROM_PUSH = 1;
	
	private MainTabView tabView;
	/**
	 * The tab on screen now; it is passed as the hiding tab on the next switch.
	 */
	private int selectedTab;
	
	private HomeFragment homeFragment;
	private FavoritesFragment favoritesFragment;
	private ShopFragment shopFragment;

	/**
	 * Consumed by contentLoaded and reset to null after the first load result, successful or not.
	 */
	private String launchPostId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		
		setInternalContentView(R.layout.activity_main);
		
		Intent intent = getIntent();
		int launchMode = intent.getIntExtra(EXTRA_LAUNCH_MODE, 0);
		if (launchMode == LAUNCH_MODE_FROM_PUSH) {
			launchPostId = intent.getStringExtra(EXTRA_LAUNCH_POST_ID);			
		}
		
		// -1 is passed as the hiding tab on first load because it matches no tab, so nothing is
		// hidden.
		selectedTab = MainTabView.TAB_HOME;
		
		tabView = (MainTabView)findViewById(R.id.tabsLayout);
		tabView.setListner(this);
		tabView.selectTab(selectedTab);
		
		loadTabContent(selectedTab, -1);
		
		// check state of app for app rating prompt
		AppRater.app_launched(this);
		
		EasyTracker easyTracker = EasyTracker.getTracker();
		easyTracker.sendEvent("Application Launch", "it launched", "yep, it just happened", -1l);
		
	}
	
	/**
	 * Turns on BaseActivity's options button so the menu below can be reached.
	 */
	@Override
	protected boolean shouldShowOptionsButton() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles Home/Up first; each action item then opens its own activity, and
		// unknown items stay unhandled.
		boolean handled = super.onOptionsItemSelected(item);
		
		if (! handled) {
			Intent i = null;
			
			switch (item.getItemId()) {
			case R.id.action_camera:
				i = new Intent(getApplicationContext(), ImageCaptureActivity.class);
				startActivity(i);
				handled = true;
				break;
			case R.id.action_menu:
				i = new Intent(getApplicationContext(), MenuActivity.class);
				startActivity(i);	
				handled = true;
				break;
			case R.id.action_search:
				i = new Intent(getApplicationContext(), SearchResultsActivity.class);
				startActivity(i);
				handled = true;
				break;
			case R.id.action_settings: 
				i = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(i);
				handled = true;
				break;
			case R.id.action_store:
				i = new Intent(getApplicationContext(), StoresActivity.class);
				startActivity(i);
				handled = true;
				break;
			default:
				handled = false;
				break;
			}
		}			

		return handled;
	}	
	
	/**
	 * Returns null when the tab's fragment has not been created yet or for an unknown tab such as
	 * -1; loadTabContent uses that null to choose between adding and showing.
	 */
	private Fragment getFragmentForTab(int tab) {
		Fragment f = null;
		
		if (tab == MainTabView.TAB_HOME) {
			f = homeFragment;
		}
		else if (tab == MainTabView.TAB_FAVORITES) {
			f = favoritesFragment;
		}
		else if (tab == MainTabView.TAB_SHOP) {
			f = shopFragment;
		}
		
		return f;
	}
	
	/**
	 * Creates and caches the fragment the first time, and returns the cached one after that. Home
	 * and Favorites get this activity as listener; Shop gets none.
	 */
	private Fragment createFragmentForTab(int tab) {
		Fragment f = null;
		
		if (tab == MainTabView.TAB_HOME) {
			if (homeFragment != null) {
				f = homeFragment;
			}
			else {
				homeFragment = new HomeFragment();
				homeFragment.setListner(this);
			
				f = homeFragment;			
			}
		}
		else if (tab == MainTabView.TAB_FAVORITES) {
			if (favoritesFragment != null) {
				f = favoritesFragment;
			}
			else {
				favoritesFragment = new FavoritesFragment();
				favoritesFragment.setListner(this);
			
				f = favoritesFragment;			
			}
		}
		else if (tab == MainTabView.TAB_SHOP) {
			if (shopFragment != null) {
				f = shopFragment;
			}
			else {
				shopFragment = new ShopFragment();
			
				f = shopFragment;			
			}
		}
		
		return f;
	}
	
	/**
	 * Example, Home to Favorites for the first time: the Favorites fragment is null, so it is
	 * created and added while Home is hidden. Favorites back to Home finds both fragments and only
	 * swaps show and hide.
	 */
	private void loadTabContent(int showingTab, int hidingTab) {
		
		Fragment newFragment = getFragmentForTab(showingTab);
		Fragment hidingFragment = getFragmentForTab(hidingTab);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();		
		
		// Leaving Favorites closes its web dialog; any failure is only logged and the tab switch
		// goes on.
		if(hidingTab == MainTabView.TAB_FAVORITES)  {
			 try {
				 FavoritesFragment favFragment = (FavoritesFragment)hidingFragment;
				 favFragment.hideWebDialog();
		
			 }
			 catch(Exception e) {
				 e.printStackTrace();
			 }
		}

		
		if (newFragment != null) {
			if (hidingFragment != null) {
				transaction.hide(hidingFragment);
			}
			
			transaction.show(newFragment);
		}
		else {			
			newFragment = createFragmentForTab(showingTab);
			
			if (hidingFragment != null) {
				transaction.hide(hidingFragment);
			}
			
			transaction.add(R.id.tabContent, newFragment);
		}
		// commit is asynchronous; the add, hide and show take effect after the current main-thread
		// message.
		transaction.commit();
		
		// Sends one analytics page view per tab shown.
		if(showingTab == MainTabView.TAB_HOME) {
			/* Track View Click */
			EasyTracker.getTracker().sendView("/home");
			
		} else if(showingTab == MainTabView.TAB_FAVORITES) {
			/* Track View Click */
			EasyTracker.getTracker().sendView("/favorites");
			
		} else if(showingTab == MainTabView.TAB_SHOP) {
			/* Track View Click */
			EasyTracker.getTracker().sendView("/shop");
		}
		
	}
	
	@Override
	public void tabSelected(MainTabView tabView, int tab) {
		
		// loadTabContent must run before selectedTab is updated, because it needs the old tab as
		// the hiding tab.
		loadTabContent(tab, selectedTab);
		selectedTab = tab;
		
	}

	@Override
	public boolean shouldSelectTab(MainTabView tabView, int tab) {
		
		boolean shouldSelect = true;
		
		if (tab == MainTabView.TAB_SHOP) {
			Intent i = new Intent(getApplicationContext(), ShopActivity.class);
			startActivity(i);
			/* Track View Click */
			EasyTracker.getTracker().sendView("/shop");
			shouldSelect = false;
		}
		
		return shouldSelect;
	}

	@Override
	public void contentClicked(HomeFragment homeFragment, int index) {
		
		String dataKey = "home";		

		ContentTableManager tblMgr = new ContentTableManager(getApplicationContext());
		ArrayList<ToryDailyContent> content = tblMgr.getAllSavedContents(); 
		
		ToryDailyApp app = (ToryDailyApp) getApplication();
		ToryDailyModel model = app.getModel();
		model.setDataForKey(content, dataKey);
		
    	Intent intent = new Intent(getApplicationContext(), ContentDetailActivity.class);
    	intent.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
    	intent.putExtra(ContentDetailActivity.EXTRA_START_INDEX, index);
    	intent.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_CHRONOLOGICAL);
    	startActivity(intent);
	}

	@Override
	public void contentLoaded(HomeFragment homeFragment, int resultCode) {
		
		try {
			
			/* Handle if comes from post notification click */
			if ((launchPostId != null) && (resultCode == ResultCodes.SUCCESS)) {
				
				if(launchPostId.startsWith("http://") || launchPostId.startsWith("https://"))
				{
					Intent intent = new Intent(getApplicationContext(), ShopActivity.class);
					intent.putExtra(ShopActivity.EXTRA_SHOP_URL, launchPostId);
					startActivity(intent);
					EasyTracker.getTracker().sendView("/shop");
				}
				else
				{
					ContentTableManager tblMgr = new ContentTableManager(getApplicationContext());
					ArrayList<ToryDailyContent> content = tblMgr.getAllSavedContents();					
					
					ArrayList<ToryDailyContent> contentPosts = new ArrayList<ToryDailyContent>();
					int clickedIndex = -1;
					boolean postExists = false;
					for (ToryDailyContent post : content) {
						boolean currentPostIsShop = true;
						if (!Utils.IsNotNull(post.shopURL)) {
							contentPosts.add(post);
							currentPostIsShop = false;
						}
						if (post.postId.equals(launchPostId) && !currentPostIsShop) {
							clickedIndex = contentPosts.size() - 1 ;
							postExists = true;
						}
					}
					
						// The detail screen opens only when the post exists among the saved
						// non-shop posts; the model must hold the list before the activity starts.
						String dataKey = "home";
						if (clickedIndex == -1) {
							ToryDailyContent blankContent = new ToryDailyContent();
							blankContent.postId = launchPostId;
							contentPosts.add(0, blankContent);
							clickedIndex = 0;
						}
						
						if(postExists) {
							ToryDailyApp app = (ToryDailyApp) getApplication();
							ToryDailyModel model = app.getModel();
							model.setDataForKey(contentPosts, dataKey);

							Intent intent = new Intent(getApplicationContext(), ContentDetailActivity.class);
							intent.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
							intent.putExtra(ContentDetailActivity.EXTRA_START_INDEX, clickedIndex);
							intent.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_CHRONOLOGICAL);
							startActivity(intent);
						}
				}				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Cleared whatever the result, so a failed first load drops the pending post.
		launchPostId = null;
		
	}

	@Override
	public void itemClicked(FavoritesFragment favoritesFragment, ArrayList<ToryDailyContent> favorites, int index) {
		String dataKey = "favorites";

		ToryDailyApp app = (ToryDailyApp) getApplication();
		ToryDailyModel model = app.getModel();
		model.setDataForKey(favorites, dataKey);
		
    	Intent intent = new Intent(getApplicationContext(), ContentDetailActivity.class);
    	intent.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
    	intent.putExtra(ContentDetailActivity.EXTRA_START_INDEX, index);
    	intent.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_NONE);
    	startActivity(intent);
	}

}

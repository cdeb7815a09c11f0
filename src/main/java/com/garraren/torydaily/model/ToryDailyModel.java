/*
 * Acts as the app's data layer: each public load method builds a WebServiceHandler with a one-off
 * callback, converts the result, and reports it to a ToryDailyModelListener. Content lists, store
 * lists and metadata that arrive with SUCCESS are first persisted, through table managers or
 * SharedPreferences, inside performInBackground, so the listener is called from AsyncTask's
 * onPostExecute on the main thread once the write is done. The constructor restores saved metadata
 * and notification settings, then starts a metadata refresh and a location lookup. Either of
 * these, on success, rebuilds the push tags from the notification hour, saved postal code and
 * categories. Favorites live in a local table and loadFavorites reconciles them against the
 * server.
 */
package com.garraren.torydaily.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;
import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.database.FavoritesTableManager;
import com.garraren.torydaily.database.StoreTableManager;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.download.WebServiceHandler;
import com.garraren.torydaily.download.WebServiceHandlerListener;
import com.garraren.torydaily.support.GeoCoder;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ToryDailyModel
{
	/**
	 * The tag is the prefix sent in the deal push tag, while the label, lowercased, is the name
	 * looked up in the disabled categories to decide whether that tag is sent.
	 */
	public static final String DEAL_OF_THE_DAY_TAG = "deal-of-the-day";
	public static final String DEAL_OF_THE_DAY_LABEL = "Exclusive Item of the Day";
	/**
	 * Key inside APP_PREFERENCES under which LocationFindTask stores the postal code that
	 * getLastSavedLocationPostalCode reads back.
	 */
	public static final String LAST_KNOWN_LOCATION = "last_known_location";
	
	private static final String APP_PREFERENCES = "app_preferences";
	/**
	 * Page size used both for the first home page and for each following page in
	 * loadNextContentsChronological.
	 */
	private static final int INITIAL_HOME_CONTENT_LOAD_LIMIT = 25;
	
	private static final String NOTIFICATION_PREFERENCES = "notification_preferences";
	private static final String METADATA_PREFERENCES = "metadata_preferences";
	
	private Context context;
	private FavoritesTableManager favoritesManager;
	
	/**
	 * In-memory store of content lists keyed by a caller-chosen string; nothing here persists it,
	 * and getDataForKey returns null for a key never set.
	 */
	private HashMap<String, ArrayList<ToryDailyContent>> dataMap;
	private LocationEntity[] countries;
	private LocationEntity[] states;
	private MetaDataEntity metaData;
	private NotificationsSettings notificationSettings;
		
	/**
	 * Saved notification settings are loaded before loadMetaData and the location lookup start,
	 * because both can end in sendUrbanAirshipDeviceTags, which reads notificationSettings without
	 * a null check; loadSavedNotificationSettings never returns null, while metaData may stay null
	 * until the refresh succeeds.
	 */
	public ToryDailyModel(Context context)
	{
		this.context = context;
		this.favoritesManager = new FavoritesTableManager(context);
		this.dataMap = new HashMap<String, ArrayList<ToryDailyContent>>();
		this.setCountries(null);
		this.setStates(null);
		this.metaData = this.loadSavedMetadata();
		this.notificationSettings = this.loadSavedNotificationSettings();
		// A null listener makes this a silent refresh: on success the metadata is saved and tags
		// are sent, and no callback is made.
		this.loadMetaData(null);
		this.findAndSaveCurrentLocationPostalCode();
	}

	public void setDataForKey(ArrayList<ToryDailyContent> data, String key)
	{
		this.dataMap.put(key, data);
	}
	
	public ArrayList<ToryDailyContent> getDataForKey(String key)
	{
		return this.dataMap.get(key);
	}
	
	public LocationEntity[] getCountries() {
		return countries;
	}

	public void setCountries(LocationEntity[] countries) {
		this.countries = countries;
	}

	public LocationEntity[] getStates() {
		return states;
	}

	public void setStates(LocationEntity[] states) {
		this.states = states;
	}
	
	public MetaDataEntity getMetaData() {
		return metaData;
	}

	private void setMetaData(MetaDataEntity metaData) {
		this.metaData = metaData;
	}
	
	public NotificationsSettings getNotificationSettings() {
		return notificationSettings;
	}

	/**
	 * Persists whatever the object returned by getNotificationSettings currently holds; it does
	 * not resend push tags, so changed settings only reach the tags on the next
	 * sendUrbanAirshipDeviceTags call.
	 */
	public void saveNotificationSettings() {
		this.saveNotificationSettings(this.notificationSettings);
	}

	/**
	 * Function that loads content list under all catagory and replaces the
	 * locally stored content with it.
	 */
	public void loadContentListChronological(final ToryDailyModelListener listner)
	{
		// Requests the first page with no lastId and no category. On success the content table is
		// emptied and refilled in the background before the listener hears back. On failure the
		// listener is called at once with the raw entity list.
		WebServiceHandler webHandler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetContentListChronologicalWithLastIdCompleted(ToryDailyEntity[] entityList, final int resultCode)
			{
				if (resultCode == ResultCodes.SUCCESS)
				{
					// The elements are cast one by one into a ToryDailyContent array, which is the
					// type the table manager takes.
					final ToryDailyContent[] contents = new ToryDailyContent[entityList.length];
					for(int i = 0; i < entityList.length; i++)
						contents[i] = (ToryDailyContent)entityList[i];
					
					Task task = new Task()
					{
						public void doTask()
						{
							ContentTableManager mgr = new ContentTableManager(context);
							// Deleting before inserting leaves only this first page in the table;
							// later pages are appended by loadNextContentsChronological.
							mgr.deleteAll();
							mgr.insertNew(contents);
						}
					};
					
					performInBackground(task, new CompletionListner()
					{
						public void completed()
						{
							listner.loadContentListChronologicalFinished(ToryDailyModel.this, resultCode, (ToryDailyContent[])entityList);
						}
					});
				}
				else
					listner.loadContentListChronologicalFinished(ToryDailyModel.this, resultCode, (ToryDailyContent[])entityList);
				
			}
		});
		
		webHandler.contentListChronologicalWithLastId(INITIAL_HOME_CONTENT_LOAD_LIMIT, null, null, false);
	}
	
	/**
	 * Unlike the home-list loads, this touches no database table. On failure the listener receives
	 * null instead of the entity list.
	 */
	public void loadContentListChronogicalForCategory(final ToryDailyModelListener listener, int limit, String lastId, String category, boolean isRelated)
	{
		WebServiceHandler webHandler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetContentListChronologicalWithLastIdCompleted(ToryDailyEntity[] entityList, final int resultCode)
			{
				if (resultCode == ResultCodes.SUCCESS)
				{
					final ToryDailyContent[] contents = new ToryDailyContent[entityList.length];
					for(int i = 0; i < entityList.length; i++)
						contents[i] = (ToryDailyContent)entityList[i];
					
					listener.loadContentListChronologicalForCategoryFinished(ToryDailyModel.this, contents, resultCode);
				}
				else
					listener.loadContentListChronologicalForCategoryFinished(ToryDailyModel.this, null, resultCode);
				
			}
		});
		
		webHandler.contentListChronologicalWithLastId(limit, lastId, category, isRelated);
	}
	
	/**
	 * Fetches the page after lastId and appends it to the content table without clearing, so the
	 * table grows as the user pages.
	 */
	public void loadNextContentsChronological(String lastId, final ToryDailyModelListener listner)
	{
		WebServiceHandler webHandler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetContentListChronologicalWithLastIdCompleted(ToryDailyEntity[] entityList, final int resultCode)
			{
				if (resultCode == ResultCodes.SUCCESS)
				{
					final ToryDailyContent[] contents = new ToryDailyContent[entityList.length];
					for(int i = 0; i < entityList.length; i++)
						contents[i] = (ToryDailyContent)entityList[i];
					
					Task task = new Task()
					{
						public void doTask()
						{
							ContentTableManager mgr = new ContentTableManager(context);
							mgr.insertNew(contents);
						}
					};
					
					performInBackground(task, new CompletionListner()
					{
						public void completed()
						{
							listner.loadContentListChronologicalFinished(ToryDailyModel.this, resultCode, (ToryDailyContent[])entityList);
						}
					});
				}
				else
					listner.loadContentListChronologicalFinished(ToryDailyModel.this, resultCode, (ToryDailyContent[])entityList);
				
			}
		});
		
		webHandler.contentListChronologicalWithLastId(INITIAL_HOME_CONTENT_LOAD_LIMIT, lastId, null, false);
	}
	
	/**
	 * On success the store table is replaced by the returned stores in the background, and only
	 * the result code is passed on. Callers read the stores from the table.
	 */
	public void loadStores(final ToryDailyModelListener listener, String country, String state, String zip)
	{
		WebServiceHandler webHandler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			@Override
			public void webServiceHandlerLocateStoreForCountryCompleted(final StoreEntity[] storeList, final int resultCode)
			{
				// The adapter's version is empty, so this call has no effect.
				super.webServiceHandlerLocateStoreForCountryCompleted(storeList, resultCode);
				
				if (resultCode == ResultCodes.SUCCESS)
				{
					final StoreEntity[] stores = new StoreEntity[storeList.length];
					for(int i = 0; i < storeList.length; i++)
						stores[i] = storeList[i];
					
					Task task = new Task()
					{
						public void doTask()
						{
							StoreTableManager manager = new StoreTableManager(context);
							manager.deleteAll();
							manager.insertNew(stores);
						}
					};
					
					performInBackground(task, new CompletionListner()
					{
						public void completed()
						{
							listener.loadStoresFinished(ToryDailyModel.this, resultCode);
						}
					});
					
					
				}
				else
					listener.loadStoresFinished(ToryDailyModel.this, resultCode);
			}
		});
		
		webHandler.locateStoreForCountry(country, state, zip);
	}
	
	/**
	 * Pure pass-through with no caching. The handler takes month before year, the reverse of this
	 * method's parameter order.
	 */
	public void loadContentListForMonth(final ToryDailyModelListener listener, int year, int month)
	{
		WebServiceHandler handler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetContentListForMonthCompleted(ToryDailyEntity[] entities, int resultCode)
			{
				listener.loadContentListForMonthFinished(ToryDailyModel.this, entities, resultCode);
			}
			
		});
		
		handler.contentListForMonth(month, year);
	}
	
	/**
	 * Results go straight to the listener, with the two arrays cast to their concrete element
	 * types. The handler takes limit before startIndex.
	 */
	public void searchWithQuery(final ToryDailyModelListener listener, String query, int startIndex, int limit)
	{
		WebServiceHandler handler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerSearchForQueryCompleted(ToryDailyEntity[] entitiesContent,ToryDailyEntity[] entitiesProducts,final String suggestion,int resultCode)
			{
				listener.searchForQueryFinished(ToryDailyModel.this, (ToryDailyContent[])entitiesContent, (ToryDailyProduct[])entitiesProducts, suggestion, resultCode);
			}
		});
		
		handler.searchWithQuery(query, limit, startIndex);
	}
	
	public void loadContentWithId(final ToryDailyModelListener listener, String postId)
	{
		WebServiceHandler handler = new WebServiceHandler(this.context, new com.garraren.torydaily.download.WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetContentForIdCompleted(ToryDailyEntity entity, int resultCode)
			{
				listener.loadContentForIdFinished(ToryDailyModel.this, entity, resultCode);
			}
		});
		
		handler.contentWithId(postId);
	}
	
	/**
	 * On success the metadata is written to SharedPreferences and set on the field off the main
	 * thread. Tags are then rebuilt on the main thread so the new categories are used. The
	 * listener is optional here.
	 */
	public void loadMetaData(final ToryDailyModelListener listener)
	{
		WebServiceHandler handler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetMetaDataCompleted(final MetaDataEntity metaDataEntity, final int resultCode)
			{
				if (resultCode == ResultCodes.SUCCESS)
				{
					Task task = new Task()
					{
						public void doTask()
						{
							saveMetaData(metaDataEntity);
							setMetaData(metaDataEntity);
						}
					};
					
					performInBackground(task, new CompletionListner()
					{
						public void completed()
						{
							if (resultCode == ResultCodes.SUCCESS)
								sendUrbanAirshipDeviceTags();
							
							if (listener != null)
								listener.loadMetadataFinished(ToryDailyModel.this, resultCode);
						}
					});
				}
				else if (listener != null)
					listener.loadMetadataFinished(ToryDailyModel.this, resultCode);
			}
		});
		
		handler.metaData();
	}
	
	/**
	 * Sends the locally stored favorite ids to the server. Entries whose success flag is false are
	 * dropped, and their ids are removed from the local table. Example: local ids a, b and c; the
	 * server returns a and b with success and c without, so the listener gets [a, b] and c is
	 * unfavorited.
	 */
	public void loadFavorites(final ToryDailyModelListener listener)
	{
		final String[] favoriteIds = this.getAllFavoritePostIds();
		WebServiceHandler handler = new WebServiceHandler(this.context, new WebServiceHandlerListenerAdapter()
		{
			public void webServiceHandlerGetContentListFavoritesCompleted(ToryDailyEntity[] favoriteEntities, int resultCode)
			{
				if (resultCode == ResultCodes.SUCCESS)
				{
					final ToryDailyContent[] favorites = (ToryDailyContent[])favoriteEntities;
					
					final ArrayList<ToryDailyContent> refinedFavorites = new ArrayList<ToryDailyContent>();
					final ArrayList<String> refinedFavoriteIds = new ArrayList<String>();
					
					Task task = new Task()
					{
						@Override
						public void doTask()
						{
							// The filtering and removals run inside the background task, so the
							// table writes in makeFavorite stay off the main thread.
							for (int i = 0; i < favorites.length; i++)
							{
								ToryDailyContent favorite = favorites[i];
								if (favorite.success)
								{
									refinedFavorites.add(favorite);
									refinedFavoriteIds.add(favorite.postId);
								}
							}
							
							// Any local id that is not among the successful entries is removed,
							// including ids the server left out entirely.
							for (String fav : favoriteIds)
							{
								if (!refinedFavoriteIds.contains(fav))
									makeFavorite(fav, false);
							}
						}
					};
					
					performInBackground(task, new CompletionListner()
					{
						@Override
						public void completed()
						{
							// The filtered list is turned into an array on the main thread, after
							// the background task has finished filling it.
							ToryDailyContent[] favorites = refinedFavorites.toArray(new ToryDailyContent[0]);
							listener.loadFavoritesFinished(ToryDailyModel.this, favorites, resultCode);
						}
					});
				}
				else
					listener.loadFavoritesFinished(ToryDailyModel.this, favoriteEntities, resultCode);
				
			}
		});
		
		handler.contentListForFavorites(favoriteIds);
	}
	
	/**
	 * Each tag is a name followed by "-HH", the chosen notification hour expressed in GMT.
	 */
	public void sendUrbanAirshipDeviceTags()
	{
	    Set<String> tags = new HashSet<String>();
	    
		// Tags carry the chosen notification hour converted to GMT
		int timeZoneOffset = Math.round(TimeZone.getDefault().getOffset(new Date().getTime()) / (60.0f * 60.0f * 1000.0f));
	    // The offset is the device's current UTC offset in milliseconds divided by 3,600,000 and
	    // rounded, so +5:30 becomes 6. Example: notifyTime 12 at +2 gives GMT hour 10, and the
	    // suffix is "-10".
	    int GMTHour = notificationSettings.notifyTime - timeZoneOffset;
	    // A single add or subtract of 24 wraps a one-day overflow. Example: notifyTime 21 at -5
	    // gives 26, which becomes 2 and the suffix "-02".
	    if (GMTHour > 23)
	    	GMTHour -= 24;
	    if (GMTHour < 0)
	    	GMTHour += 24;
	    
	    // Locale.US keeps ASCII digits, and %02d zero-pads the hour to two digits.
	    String timeSuffix = String.format(Locale.US, "-%1$02d", GMTHour);
	    
	    // The postal tag is added only when local notifications are on and a postal code was
	    // saved. Example: postal code 12345 with suffix "-10" gives "12345-10".
	    if (this.notificationSettings.localNotifications && this.getLastSavedLocationPostalCode() != null)
	        tags.add(String.format(Locale.US, "%1$s%2$s", this.getLastSavedLocationPostalCode(),timeSuffix));
	    
	    if (this.metaData != null)
	    {
    	    // Each category is lowercased before the disabled check and before building its tag,
    	    // so the check and the tag both use the lowercase name.
    	    for (String category : this.metaData.categories)
    	    {
    	        // When no metadata has loaded yet, no category tags are produced.
    	        category = category.toLowerCase(Locale.US);
    	        if (!this.notificationSettings.isInDisabledCategories(category))
    	            tags.add(String.format(Locale.US, "%1$s%2$s", category, timeSuffix));
    	    }
	    }

	    if (!this.notificationSettings.isInDisabledCategories(DEAL_OF_THE_DAY_LABEL.toLowerCase(Locale.US)))
            tags.add(String.format(Locale.US, "%1$s%2$s", DEAL_OF_THE_DAY_TAG, timeSuffix));
	    
	    PushManager.shared().setTags(tags);
	}
	
	private void saveNotificationSettings(NotificationsSettings settings)
	{
		SharedPreferences prefs = this.context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The key string must match the one read in loadSavedNotificationSettings. commit writes
		// synchronously before returning.
		editor.putString("nofication_settings", settings.serializeToJSON().toString());
		editor.commit();
	}
	
	/**
	 * Never returns null. When nothing is stored, or the stored text isn't valid JSON, it falls
	 * back to local notifications off and a notifyTime of 12.
	 */
	private NotificationsSettings loadSavedNotificationSettings()
	{
		NotificationsSettings settings = null;
		SharedPreferences prefs = this.context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
		String json = prefs.getString("nofication_settings", null);
		if (json != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				settings = new NotificationsSettings();
				settings.initializeFromJSON(jsonObject, null);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		if (settings == null)
		{
			settings = new NotificationsSettings();
			settings.localNotifications = false;
			settings.notifyTime = 12;
		}
		
		return settings;
	}
	public boolean isFavorite(String postId)
	{
		return this.favoritesManager.isExists(postId);
	}
	
	/**
	 * Adds the id to the local table or removes it from there, and either way sends an analytics
	 * event with a value of -1. loadFavorites also calls this to prune ids.
	 */
	public void makeFavorite(String postId, boolean favorite)
	{
		if (favorite)
			this.favoritesManager.insertNew(postId);
		else
			this.favoritesManager.remove(postId);
		
		EasyTracker.getTracker().sendEvent("Favorite", favorite ? "Add" : "Remove", postId, (long)-1);
	}
	
	public String[] getAllFavoritePostIds()
	{
		ArrayList<String> favorites = this.favoritesManager.getAllFavorites();
		return favorites.toArray(new String[0]);
	}
	
	/**
	 * Runs doTask on an AsyncTask worker thread, then calls completed from onPostExecute on the
	 * main thread. The Integer result is a placeholder that is never read.
	 */
	private void performInBackground(Task task, final CompletionListner listner)
	{
		AsyncTask<Task, Integer, Integer> asyncTask = new AsyncTask<Task, Integer, Integer>()
		{
			@Override
			public Integer doInBackground(Task... params)
			{
				Task task = params[0];
				task.doTask();
				
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				listner.completed();
			}
		};
		
		asyncTask.execute(task);
	}
	
	private void saveMetaData(MetaDataEntity metadata)
	{
		SharedPreferences prefs = this.context.getSharedPreferences(METADATA_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("metadata", metadata.serializeToJSON().toString());
		editor.commit();
	}
	
	/**
	 * Returns null when nothing is saved or the saved text fails to parse, which leaves the
	 * metaData field null.
	 */
	private MetaDataEntity loadSavedMetadata()
	{
		MetaDataEntity metadata = null;
		SharedPreferences prefs = this.context.getSharedPreferences(METADATA_PREFERENCES, Context.MODE_PRIVATE);
		String json = prefs.getString("metadata", null);
		if (json != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				metadata = new MetaDataEntity();
				metadata.initializeFromJSON(jsonObject, null);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return metadata;
	}
	
	/**
	 * Only runs when Play services report SUCCESS. It connects once, reads the last known
	 * location, disconnects, and hands the location to LocationFindTask. A failed connection is
	 * ignored, so no postal code gets saved.
	 */
	private void findAndSaveCurrentLocationPostalCode()
	{
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS)
		{
			locationClient = new LocationClient(this.context, new GooglePlayServicesClient.ConnectionCallbacks()
			{
				public void onDisconnected()
				{}	
				
				public void onConnected(Bundle bundle)
				{
					Location loc = locationClient.getLastLocation();
				    locationClient.disconnect();
				    
				    LocationFindTask task = new LocationFindTask();
				    task.execute(loc);
				}
			}, 
			new GooglePlayServicesClient.OnConnectionFailedListener()
			{
				public void onConnectionFailed(ConnectionResult result)
				{}
			});
			locationClient.connect();
		}
	}
	
	/**
	 * Reverse geocodes on a worker thread and yields the zip field. A null location or a null
	 * geocoder result gives null.
	 */
	private class LocationFindTask extends AsyncTask<Location, Integer, String>
	{
		protected String doInBackground(Location... params)
		{
			Location loc = params[0];
			if (loc != null)
			{
				GeoCoder geoCoder = new GeoCoder();
				LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				GeoCoder.GeoData geoData = geoCoder.getAddressFromLatLngFromGoogleGeocodingAPI(latLng);
				return (geoData != null ? geoData.zip : null);
			}
			
			return null;
		}
		
	    /**
	     * A found postal code is saved first and then the tags are resent, so the postal tag can
	     * be included. With null, nothing changes.
	     */
	    protected void onPostExecute(String postCode)
	    {
	    	if (postCode != null)
	    	{
	    		SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString(LAST_KNOWN_LOCATION, postCode);
	    		editor.commit();
	    		sendUrbanAirshipDeviceTags();
	    	}
	    }
	}

	public String getLastSavedLocationPostalCode()
	{
		SharedPreferences prefs = this.context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		String postalCode = prefs.getString(LAST_KNOWN_LOCATION, null);
		return postalCode;
	}
	
	
	/**
	 * Kept as a field so the connection callback can reach the client; it is assigned before
	 * connect is called.
	 */
	private LocationClient locationClient;
	/**
	 * Unit of work that performInBackground runs off the main thread.
	 */
	private abstract class Task
	{
		public abstract void doTask();
	}
	
	private interface CompletionListner
	{
		public void completed();
	}

	/**
	 * Each load method reports through one of these callbacks. Implementers wanting only a few of
	 * them can extend ToryDailyModelListenerAdapter.
	 */
	public interface ToryDailyModelListener
	{
		public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode, ToryDailyContent[] contentList);
		public void loadContentListChronologicalForCategoryFinished(ToryDailyModel model, ToryDailyContent[] contentList, int resultCode);
		public void loadStoresFinished(ToryDailyModel model, int resultCode);
		public void loadContentListForMonthFinished(ToryDailyModel model, ToryDailyEntity[] contentList, int resultCode);
		public void searchForQueryFinished(ToryDailyModel model, ToryDailyContent[] contentList, ToryDailyProduct[] productList, String suggestiion, int resultCode);
		public void loadMetadataFinished(ToryDailyModel model, int resultCode);
		public void loadFavoritesFinished(ToryDailyModel model, ToryDailyEntity[] contentList, int resultCode);
		public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity entity, int resultCode);
	}
	
	/**
	 * No-op base for the handler callbacks, so each anonymous listener above overrides only the
	 * one callback its request triggers.
	 */
	private class WebServiceHandlerListenerAdapter implements WebServiceHandlerListener
	{
		public void webServiceHandlerGetMetaDataCompleted(MetaDataEntity metaDataEntity, int resultCode)
		{}

		public void webServiceHandlerGetContentListChronologicalWithLastIdCompleted(ToryDailyEntity[] entityList, int resultCode)
		{}

		public void webServiceHandlerGetContentListForMonthCompleted(ToryDailyEntity[] entityList, int resultCode)
		{}

		public void webServiceHandlerGetContentListFavoritesCompleted(ToryDailyEntity[] entityList, int resultCode)
		{}

		public void webServiceHandlerGetContentForIdCompleted(ToryDailyEntity entity, int resultCode)
		{}
		
		public void webServiceHandlerLocateStoreForCountryCompleted(StoreEntity[] entityList, int resultCode)
		{}

		public void webServiceHandlerFetchListOfLocationsCompleted(ToryDailyEntity[] statesList, ToryDailyEntity[] countryList, int resultCode)
		{}

		public void webServiceHandlerSearchForQueryCompleted(ToryDailyEntity[] entitiesContent, ToryDailyEntity[] entitiesProducts, String suggestion, int resultCode)
		{}
		
	}
}

package com.garraren.torydaily.download;

import android.content.Context;
import android.text.TextUtils;

import com.garraren.torydaily.model.LocationEntity;
import com.garraren.torydaily.model.MetaDataEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyProduct;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one request per service method and sends it, then turns the reply into model objects for
 * the listener. Replies are matched to requests by the method name echoed in ResultEntity.
 */
public class WebServiceHandler implements DownloadListener {

    /**
     * getURL reads the base URL and path from string resources, so request URLs are not taken from
     * these two values.
     */
    public final static String BASE_PATH = "/on/demandware.store/Sites-Store_US-Site/default/";
    public final static String BASE_URL = "http://www.fashion-store.example";
    /**
     * Each name is both the last URL segment and the key downloadCompleted dispatches on, so all
     * of them must stay distinct.
     */
    public final static String METHOD_GET_METADATA = "ToryDaily-GetMetaData";
    public final static String METHOD_CONTENT_LIST_CHRONOLOGICAL = "ToryDaily-GetChronological";
    public final static String METHOD_CONTENT_LIST_FOR_MONTH = "ToryDaily-GetMonthly";
    public final static String METHOD_CONTENT_LIST_FAVORITES = "ToryDaily-GetFavorites";
    public final static String METHOD_CONTENT_WITH_ID = "ToryDaily-GetContent";
    public final static String METHOD_SEARCH_WITH_QUERY = "ToryDaily-Search";
    public final static String METHOD_LOCATE_STORE_FOR_COUNTRY = "ToryDaily-GetStores";
    public final static String METHOD_FETCH_LIST_OF_LOCATIONS = "ToryDaily-GetStoreLocations";

    /**
     * May be null; every callback below is guarded by a null check.
     */
    private WebServiceHandlerListener listener;
    private Context context;

    public WebServiceHandler(Context context, WebServiceHandlerListener listener) {
        this.context = context;
        this.listener = listener;

        // Reads the base_url string resource; the result is not used.
        context.getResources().getString(R.string.base_url);
    }

    /**
     * Plain concatenation with no separator added, e.g. base_url + base_path +
     * "ToryDaily-GetMetaData", so base_path must carry its own slashes.
     */
    private String getURL(String method) {
        String url = context.getResources().getString(R.string.base_url) +
                        context.getResources().getString(R.string.base_path) +
                        method;
        return url;
    }

    /**
     * Adds a device-type pair to the caller's list, so a reused RequestEntity gains one more pair
     * per call. Returns at once; the result arrives through listener.downloadCompleted.
     */
    private void startDownload(RequestEntity requestEntity, DownloadListener listener) {
        // Add "device-type" parameter to request based on screen resolution.
        requestEntity.parameters.add(new BasicNameValuePair("device-type", Utils.isHiresDevice(context) ? "iPhone-Retina" : "iPhone"));

        // Asynchronous downloader.
        Downloader downloader = new Downloader(listener);

        // Start download task.
        downloader.execute(requestEntity);
    }

    // Get app metadata.
    public void metaData() {
        // Method and URL we're calling.
        String method = METHOD_GET_METADATA;
        // The reply is a single JSON object, so the request is built with isResultAnArray false.
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(0);

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, false);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Get list of ToryDaily content in chronological order based on last ID parameter provided.
    public void contentListChronologicalWithLastId(int limit, String lastId, String category, boolean related) {
        // Method and URL we're calling.
        String method = METHOD_CONTENT_LIST_CHRONOLOGICAL;
        // The reply is a JSON array of content items.
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // limit is sent only when positive, and lastId and category only when non-null; omitted
        // ones are left out of the form entirely.
        if (limit > 0)
            parameters.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        if (lastId != null)
            parameters.add(new BasicNameValuePair("last-id", lastId));
        if (category != null)
            parameters.add(new BasicNameValuePair("category", category));
        // related is always sent, as "1" or "0".
        parameters.add(new BasicNameValuePair("related", related ? "1" : "0"));

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, true);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Get list of ToryDaily content for specific month and year.
    public void contentListForMonth(int month, int year) {
        // Method and URL we're calling.
        String method = METHOD_CONTENT_LIST_FOR_MONTH;
        // The reply is a JSON array of content items.
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // month and year are each sent only when positive, so passing 0 leaves that parameter out.
        if (month > 0)
            parameters.add(new BasicNameValuePair("month", String.valueOf(month)));
        if (year > 0)
            parameters.add(new BasicNameValuePair("year", String.valueOf(year)));

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, true);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Get list of specific ToryDaily content by id.
    public void contentListForFavorites(String favoriteIds[]) {
        // Method and URL we're calling.
        String method = METHOD_CONTENT_LIST_FAVORITES;
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // All IDs go in one space-separated value, e.g. {"12", "34"} gives "12 34"; an empty array
        // sends an empty string.
        parameters.add(new BasicNameValuePair("ids", TextUtils.join(" ", favoriteIds)));

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, true);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Get ToryDaily content with specific id.
    public void contentWithId(String id) {
        // Method and URL we're calling.
        String method = METHOD_CONTENT_WITH_ID;
        // The reply is a single JSON object.
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("id", id));

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, false);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Search for content with query and specific limit and start index parameter.
    public void searchWithQuery(String query, int limit, int start) {
        // Method and URL we're calling.
        String method = METHOD_SEARCH_WITH_QUERY;
        // The reply is one JSON object holding "content", "products" and "suggestion".
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Unlike the other requests, all three parameters are always sent: a null query, a start
        // of 0 or a limit of 0 becomes an empty value.
        parameters.add(new BasicNameValuePair("query", query == null ? "" : query));
        parameters.add(new BasicNameValuePair("start", start == 0 ? "" : String.valueOf(start)));
        parameters.add(new BasicNameValuePair("limit", limit == 0 ? "" : String.valueOf(limit)));

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, false);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Find list of stores for a specific country and state.
    public void locateStoreForCountry(String country, String state, String zipCode) {
        // Method and URL we're calling.
        String method = METHOD_LOCATE_STORE_FOR_COUNTRY;
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Null arguments are left out of the request.
        if (country != null)
            parameters.add(new BasicNameValuePair("country", country));
        if (state != null)
            parameters.add(new BasicNameValuePair("state", state));
        if (zipCode != null)
            parameters.add(new BasicNameValuePair("zip-code", zipCode));

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, true);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Fetch list of locations (countries, states).
    public void fetchListOfLocations() {
        // Method and URL we're calling.
        String method = METHOD_FETCH_LIST_OF_LOCATIONS;
        // The reply is one JSON object holding "states" and "countries" arrays.
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, false);

        // Start asynchronous download request.
        startDownload(requestEntity, this);
    }

    // Find list of stores for a specific country and state.
    // Operates in foreground.
    public StoreEntity[] locateStoreForCountryInForeground(String country, String state, String zipCode) {
        // Method and URL we're calling.
        String method = METHOD_LOCATE_STORE_FOR_COUNTRY;
        // Performs the POST on the caller's thread. Android does not allow network calls on the
        // main thread, so call this from a background thread.
        String url = getURL(method);

        // Parameters specific to this request.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (country != null)
            parameters.add(new BasicNameValuePair("country", country));
        if (state != null)
            parameters.add(new BasicNameValuePair("state", state));
        if (zipCode != null)
            parameters.add(new BasicNameValuePair("zip-code", zipCode));

        // List of stores for this call.
        StoreEntity[] stores = null;
        
        // Format request entity.
        RequestEntity requestEntity = new RequestEntity(url, method, parameters, true);

        // Run HTTP download task in foreground (no decoupled thread).
        Downloader downloader = new Downloader(null);
        // No listener is needed because doInForeground returns the result directly.
        ResultEntity resultEntity = downloader.doInForeground(requestEntity);

        // Returns null on any failure. On success the array may hold null slots where a store
        // failed to parse.
        if (resultEntity.resultCode == ResultCodes.SUCCESS) {
            stores = processStoresResponse(resultEntity.jsonArray);
        }

        return stores;
    }

    // This implements the DownloadListener interface method callback to receive
    // a response when a download operation completes.
    @Override
    public void downloadCompleted(ResultEntity resultEntity, Object options) {
        // Runs on the main thread via onPostExecute. A method name matching no branch is ignored,
        // and the listener is not called.
        int status = resultEntity.resultCode;

        // Get Meta Data.
        if (resultEntity.method.equals(METHOD_GET_METADATA)) {

            if (status == ResultCodes.SUCCESS) {
                MetaDataEntity entity = new MetaDataEntity();
                // Only reached on SUCCESS, where json is set because this request asks for an
                // object.
                entity.initializeFromJSON(resultEntity.json, null);

                if (listener != null) {
                    listener.webServiceHandlerGetMetaDataCompleted(entity, status);
                }
            } else {
                if (listener != null) {
                    listener.webServiceHandlerGetMetaDataCompleted(null, status);
                }
            }
        }

        // Get list of ToryDaily content in chronological order based on last ID parameter provided.
        else if (resultEntity.method.equals(METHOD_CONTENT_LIST_CHRONOLOGICAL)) {
            JSONArray jsonArray = resultEntity.jsonArray;
            ToryDailyContent[] entities = null;

            if (status == ResultCodes.SUCCESS) {
                // Sized to the reply. An item that fails to parse leaves a null slot, and the
                // other items are still delivered.
                entities = new ToryDailyContent[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        ToryDailyContent entity = new ToryDailyContent();
                        entity.initializeFromJSON(jsonObject, null);
                        entities[i] = entity;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Called for every outcome; entities is null unless status is SUCCESS.
            if (listener != null) {
                listener.webServiceHandlerGetContentListChronologicalWithLastIdCompleted(entities, status);
            }
        }

        // Get list of ToryDaily content for specific month and year.
        else if (resultEntity.method.equals(METHOD_CONTENT_LIST_FOR_MONTH)) {
            JSONArray jsonArray = resultEntity.jsonArray;
            ToryDailyContent[] entities = null;

            if (status == ResultCodes.SUCCESS) {
                // Same handling as the chronological list: null slots for bad items, null array on
                // failure.
                entities = new ToryDailyContent[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        ToryDailyContent entity = new ToryDailyContent();
                        entity.initializeFromJSON(jsonObject, null);
                        entities[i] = entity;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (listener != null) {
                listener.webServiceHandlerGetContentListForMonthCompleted(entities, status);
            }
        }

        // Get list of ToryDaily content by specific IDs.
        else if (resultEntity.method.equals(METHOD_CONTENT_LIST_FAVORITES)) {
            JSONArray jsonArray = resultEntity.jsonArray;
            ToryDailyContent[] entities = null;

            if (status == ResultCodes.SUCCESS) {
                // Same handling as the chronological list: null slots for bad items, null array on
                // failure.
                entities = new ToryDailyContent[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        ToryDailyContent entity = new ToryDailyContent();
                        entity.initializeFromJSON(jsonObject, null);
                        entities[i] = entity;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (listener != null) {
                listener.webServiceHandlerGetContentListFavoritesCompleted(entities, status);
            }
        }

        // Get ToryDaily content with specific ID.
        else if (resultEntity.method.equals(METHOD_CONTENT_WITH_ID)) {
            // Created before the status check, so the listener gets an empty entity rather than
            // null on failure.
            ToryDailyContent entity = new ToryDailyContent();

            if (status == ResultCodes.SUCCESS) {
                entity.initializeFromJSON(resultEntity.json, null);
            }

            if (listener != null) {
                listener.webServiceHandlerGetContentForIdCompleted(entity, status);
            }
        }

        // Search for content with query and specific limit and start index parameter.
        else if (resultEntity.method.equals(METHOD_SEARCH_WITH_QUERY)) {
            JSONObject json = resultEntity.json;
            ToryDailyContent[] entitiesContents = null;
            ToryDailyProduct[] entitiesProducts = null;
            String suggestion = null;
            
            if (status == ResultCodes.SUCCESS) {
                // A missing key or a bad item aborts the remaining parsing and turns status into
                // PARSE_ERROR.
                try {
                    // Get "content" and "products" JSON arrays.
                    JSONArray jsonArrayContents = json.getJSONArray("content");
                    JSONArray jsonArrayProducts = json.getJSONArray("products");
                    
                    // Allocate matching size typed arrays.
                    entitiesContents = new ToryDailyContent[jsonArrayContents.length()];
                    entitiesProducts = new ToryDailyProduct[jsonArrayProducts.length()];

                    // Iterate through content items and create entities from JSON information.
                    for (int i = 0; i < jsonArrayContents.length(); i++) {
                        JSONObject jsonObject = jsonArrayContents.getJSONObject(i);
                        ToryDailyContent entity = new ToryDailyContent();
                        entity.initializeFromJSON(jsonObject, null);
                        entitiesContents[i] = entity;
                    }

                    // Iterate through product items and create entities from JSON information.
                    for (int i = 0; i < jsonArrayProducts.length(); i++) {
                        JSONObject jsonObject = jsonArrayProducts.getJSONObject(i);
                        ToryDailyProduct entity = new ToryDailyProduct();
                        entity.initializeFromJSON(jsonObject, null);
                        entitiesProducts[i] = entity;
                    }

                    // Read last, so it stays null if any earlier step throws.
                    suggestion = json.getString("suggestion");
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = ResultCodes.PARSE_ERROR;
                }

            }

            if (listener != null) {
                listener.webServiceHandlerSearchForQueryCompleted(entitiesContents, entitiesProducts, suggestion, status);
            }
        }

        // Find list of stores for a specific country and state.
        else if (resultEntity.method.equals(METHOD_LOCATE_STORE_FOR_COUNTRY)) {
            JSONArray jsonArray = resultEntity.jsonArray;
            StoreEntity[] entities = null;

            if (status == ResultCodes.SUCCESS) {
                // Only on SUCCESS, where jsonArray is set because this request asks for an array.
                entities = processStoresResponse(jsonArray);
            }

            if (listener != null) {
                listener.webServiceHandlerLocateStoreForCountryCompleted(entities, status);
            }
        }

        // Fetch list of locations (countries, states).
        else if (resultEntity.method.equals(METHOD_FETCH_LIST_OF_LOCATIONS)) {
            JSONObject json = resultEntity.json;
            LocationEntity[] states = null;
            LocationEntity[] countries = null;

            // On failure there is no JSON to parse.
            if (status == ResultCodes.SUCCESS) {
                try {
                    // Both arrays are fetched before either is parsed, so a missing key leaves
                    // both states and countries null; it, or a bad entry, turns status into
                    // PARSE_ERROR.
                    JSONArray statesJSONArray = json.getJSONArray("states");
                    JSONArray countriesJSONArray = json.getJSONArray("countries");

                    if (statesJSONArray != null) {
                        for (int i = 0; i < statesJSONArray.length(); i++) {
                            LocationEntity entity = new LocationEntity();
                            entity.isState = true;
                            entity.initializeFromJSON(statesJSONArray.getJSONObject(i), null);
                            // Allocated on the first item, so an empty JSON array gives null
                            // rather than a zero-length array.
                            if (states == null)
                                states = new LocationEntity[statesJSONArray.length()];
                            states[i] = entity;
                        }
                    }

                    if (countriesJSONArray != null) {
                        for (int i = 0; i < countriesJSONArray.length(); i++) {
                            LocationEntity entity = new LocationEntity();
                            entity.isState = false;
                            entity.initializeFromJSON(countriesJSONArray.getJSONObject(i), null);
                            // Allocated on the first item, so an empty JSON array gives null
                            // rather than a zero-length array.
                            if (countries == null)
                                countries = new LocationEntity[countriesJSONArray.length()];
                            countries[i] = entity;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = ResultCodes.PARSE_ERROR;
                }
            }

            if (listener != null) {
                listener.webServiceHandlerFetchListOfLocationsCompleted(states, countries, status);
            }
        }
    }

    /**
     * Expects a non-null array. Items that fail to parse leave null slots and do not stop the
     * loop.
     */
    private StoreEntity[] processStoresResponse(JSONArray jsonArray) {

        // Array of objects created from result.
        StoreEntity[] entities = new StoreEntity[jsonArray.length()];

        // Iterate over stores and create entities.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                StoreEntity entity = new StoreEntity();
                entity.initializeFromJSON(jsonObject, null);
                entities[i] = entity;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return entities;
    }

}

package com.garraren.torydaily.download;

import com.garraren.torydaily.model.MetaDataEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.model.ToryDailyEntity;

/**
 * Results of WebServiceHandler requests, one callback per request type. status holds a ResultCodes
 * value, and payloads may be null or partly null, even on SUCCESS: an item that fails to parse
 * leaves a null slot, and an empty list of states or countries arrives as null.
 */
public interface WebServiceHandlerListener {
    public void webServiceHandlerGetMetaDataCompleted(MetaDataEntity metaDataEntity, int status);
    public void webServiceHandlerGetContentListChronologicalWithLastIdCompleted(ToryDailyEntity[] entityList, int status);
    public void webServiceHandlerGetContentListForMonthCompleted(ToryDailyEntity[] entities, int status);
    public void webServiceHandlerGetContentListFavoritesCompleted(ToryDailyEntity[] entities, int status);
    /**
     * Receives an empty, non-null entity when status is not SUCCESS.
     */
    public void webServiceHandlerGetContentForIdCompleted(ToryDailyEntity entity, int status);
    /**
     * suggestion is null if the reply lacked it or parsing stopped early.
     */
    public void webServiceHandlerSearchForQueryCompleted(ToryDailyEntity[] entitiesContent, ToryDailyEntity[] entitiesProducts, String suggestion, int status);
    public void webServiceHandlerLocateStoreForCountryCompleted(StoreEntity[] stores, int status);
    public void webServiceHandlerFetchListOfLocationsCompleted(ToryDailyEntity[] statesList, ToryDailyEntity[] countryList, int status);
}

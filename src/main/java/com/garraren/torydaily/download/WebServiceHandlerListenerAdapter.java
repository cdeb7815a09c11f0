/*
 * Implements every WebServiceHandlerListener callback as an empty method. A listener can subclass
 * it and override only the results it needs, and the other callbacks are dropped without effect.
 * Declaration order here does not follow the interface, which has no bearing on dispatch.
 */
package com.garraren.torydaily.download;

import com.garraren.torydaily.model.MetaDataEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.model.ToryDailyEntity;

public class WebServiceHandlerListenerAdapter implements WebServiceHandlerListener {
    /**
     * Each body is empty and the trailing semicolon is an empty declaration, so an override has
     * nothing to call through super.
     */
    public void webServiceHandlerGetMetaDataCompleted(MetaDataEntity metaDataEntity, int status) {};
    public void webServiceHandlerGetContentListChronologicalWithLastIdCompleted(ToryDailyEntity[] entityList, int status) {};
    public void webServiceHandlerGetContentListForMonthCompleted(ToryDailyEntity[] entities, int status) {};
    public void webServiceHandlerGetContentListFavoritesCompleted(ToryDailyEntity[] entities, int status) {};
    public void webServiceHandlerGetContentForIdCompleted(ToryDailyEntity entity, int status) {};
    public void webServiceHandlerLocateStoreForCountryCompleted(StoreEntity[] stores, int status) {};
    public void webServiceHandlerFetchListOfLocationsCompleted(ToryDailyEntity[] statesList, ToryDailyEntity[] countryList, int status) {};
    public void webServiceHandlerSearchForQueryCompleted(ToryDailyEntity[] entitiesContent, ToryDailyEntity[] entitiesProducts, String suggestion, int status) {};
}

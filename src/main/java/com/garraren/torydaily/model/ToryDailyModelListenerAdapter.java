/*
 * Gives an empty body to every ToryDailyModelListener callback, so a caller can subclass it and
 * override only the results it handles.
 */
package com.garraren.torydaily.model;

/**
 * Any callback left unoverridden silently drops its result, so a missing override shows up as a
 * load that appears never to finish.
 */
public class ToryDailyModelListenerAdapter implements ToryDailyModel.ToryDailyModelListener
{
	@Override
	public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode, ToryDailyContent[] contentList) {
	}

	@Override
	public void loadContentListChronologicalForCategoryFinished(
			ToryDailyModel model, ToryDailyContent[] contentList, int resultCode) {
	}

	@Override
	public void loadStoresFinished(ToryDailyModel model, int resultCode) {
	}

	@Override
	public void loadContentListForMonthFinished(ToryDailyModel model,ToryDailyEntity[] contentList, int resultCode) {
	}

	@Override
	public void searchForQueryFinished(ToryDailyModel model, ToryDailyContent[] contentList,ToryDailyProduct[] productList, String suggestiion, int resultCode) {
	}

	@Override
	public void loadMetadataFinished(ToryDailyModel model, int resultCode) {
	}

	@Override
	public void loadFavoritesFinished(ToryDailyModel model, ToryDailyEntity[] contentList, int resultCode) {
	}

	@Override
	public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity entity, int resultCode) {
	}
}

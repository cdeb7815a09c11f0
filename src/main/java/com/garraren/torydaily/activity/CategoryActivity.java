/*
 * Lists the posts of one category, named by the CATEGORY_KEY extra, and loads more pages as the
 * user scrolls near the bottom. onCreate asks for the first page. onScroll asks for the page after
 * the last shown post id, guarded by isLoadingMoreContent and reachedEnd.
 * loadContentListChronologicalForCategoryFinished either replaces the adapter's list or, when
 * shouldAppendToList is set, appends the new page to a copy of the list. An empty successful page
 * sets reachedEnd and stops further requests. Rows are ContentCells without a date, and favorites
 * and the hand-off to ContentDetailActivity use the app-wide model.
 */
package com.garraren.torydaily.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyProduct;
import com.garraren.torydaily.share.SharingManager;
import com.garraren.torydaily.support.ImageCache;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.ImageProvider;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.ContentCell;
import com.vellazo.torydaily.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryActivity extends BaseActivity implements ToryDailyModel.ToryDailyModelListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * This intent extra holds the category name; callers must always supply it, because onCreate
	 * reads the extras without a null check.
	 */
	public static final String CATEGORY_KEY = "category-key"; 
	
	ListView listView;
	TextView categoryNameTextView;
	ProgressDialog progressDialog;
	ArrayList<ToryDailyContent> categoryList;
	String categoryName;
	private SharingManager sharingManager;
	private ImageFetcher imageFetcher;
	/**
	 * Stays true from a request in onScroll until its callback, so that a second page is never
	 * requested while one is in flight.
	 */
	private boolean isLoadingMoreContent;
	/**
	 * Set only by onScroll; it tells the callback to append the page, while false makes the
	 * callback replace the list.
	 */
	private boolean shouldAppendToList;
	/**
	 * Set once a successful load returns no posts and never cleared, so paging stops for the life
	 * of the screen.
	 */
	private boolean reachedEnd;
	private ToryDailyModel model;
	
	// = Views Handling =
	// ==================
	
	private void initializeViews() {
		categoryNameTextView = (TextView) findViewById(R.id.activity_category_category_name_text_view);
		categoryNameTextView.setText(categoryName);
		listView = (ListView) findViewById(R.id.activity_category_list_view);
		listView.setAdapter(new CategoryAdapter(this, categoryList));
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}
	
	// = Base Activity =
	// =================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_category);
		//init vars
		model = ((ToryDailyApp)getApplication()).getModel();
		sharingManager = new SharingManager();
		// init image fetcher
		final ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(3, this.getApplicationContext());
        imageFetcher = new ImageFetcher(this, ContentCell.getThumbImageWidth(getApplicationContext()));
        imageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(true); 
        //init
		categoryList = new ArrayList<ToryDailyContent>();
		categoryName = getIntent().getExtras().getString(CATEGORY_KEY);
        initializeViews();
        //show progress
        if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", "Loading...");
		}
        //load
        ToryDailyModel model = new ToryDailyModel(this);
		// First page: the after-id is null and shouldAppendToList is false, so the callback
		// replaces the list.
		model.loadContentListChronogicalForCategory(this, -1, null, categoryName, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding runs model.isFavorite again, so the rows show favorite changes made while this
		// screen was hidden.
		CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
		imageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageFetcher.closeCache();
		// A load still running when the screen closes must not leave its dialog on the dead window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// = MODEL CALL BACKS =
	// ====================
	

	@Override
	public void loadMetadataFinished(ToryDailyModel model, int resultCode) {
		
	}
	
	@Override
	public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode, ToryDailyContent[] contentList) {
		
	}

	@Override
	public void loadContentListForMonthFinished(ToryDailyModel model, ToryDailyEntity[] contentList, int resultCode) {
		
	}
	
	@Override
	public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity content, int resultCode) {
		
	}
	
	@Override
	public void loadContentListChronologicalForCategoryFinished(ToryDailyModel model, ToryDailyContent[] contentList, int resultCode) {
		if (resultCode == ResultCodes.SUCCESS) {
			
			// An empty success stops paging for good; the dialog is dismissed here because the
			// return skips the dismissal at the end.
			if(contentList.length == 0){
				isLoadingMoreContent = false;
				shouldAppendToList = false;
				reachedEnd = true;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				return;
			}
			
			if(shouldAppendToList) {
				
				if(contentList.length > 0) {
					
					// The new page is joined to a copy of the old rows and then given to the
					// adapter; 20 shown rows plus a page of 10 gives 30.
					ArrayList<ToryDailyContent> newArray = new ArrayList<ToryDailyContent>();
					CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
					for(ToryDailyContent content: adapter.getData()){
						newArray.add(content);
					}
					
					for(ToryDailyContent content: contentList) {
						newArray.add(content);
					}
					
					if(contentList.length > 0) {
						
						adapter.setData(newArray);
						adapter.notifyDataSetChanged();
						isLoadingMoreContent = false;
						shouldAppendToList = false;
					} else {
						shouldAppendToList = false;
						isLoadingMoreContent = false;
						reachedEnd = true;
					}
				}
			} else {
			
				// The first page replaces the whole list, and a fresh ArrayList gives the adapter
				// a list of its own.
				categoryList = new ArrayList<ToryDailyContent>(Arrays.asList(contentList));
				CategoryAdapter categoryAdapter = (CategoryAdapter) listView.getAdapter();
				categoryAdapter.setData(categoryList);
				categoryAdapter.notifyDataSetChanged();
				isLoadingMoreContent = false;
			}
			
		} else {
			// A failed page clears both flags, so the next scroll asks for it again.
			isLoadingMoreContent = false;
			shouldAppendToList = false;
		}
		//dismiss progress
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public void loadFavoritesFinished(ToryDailyModel model, ToryDailyEntity[] favorites, int resultCode) {
		
	}
	
	@Override
	public void loadStoresFinished(ToryDailyModel model, int resultCode) {
		
	}

	@Override
	public void searchForQueryFinished(ToryDailyModel model, ToryDailyContent[] contents, ToryDailyProduct[] products, String didYouMean, int resultCode) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String dataKey = "category";
		// The list goes to the detail screen through the shared model under the key "category";
		// the intent carries only that key.
		model.setDataForKey(((CategoryAdapter)parent.getAdapter()).getData(), dataKey);
		Intent i = new Intent(getApplicationContext(), ContentDetailActivity.class);
		i.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
		i.putExtra(ContentDetailActivity.EXTRA_START_INDEX, position);
		// Unlike the archive screen, the detail screen gets the chronological loading type and the
		// category name.
		i.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_CHRONOLOGICAL);
		i.putExtra(ContentDetailActivity.EXTRA_CATEGORY, categoryName);
		startActivity(i);
	}


	// = CONTENT ADAPTER =
	// ===================
	
	private class CategoryAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<ToryDailyContent> list;
		
		public CategoryAdapter(Context context, ArrayList<ToryDailyContent> list) {
			super();
			this.context = context;
			this.list = list;
		}
		
		public void setData(ArrayList<ToryDailyContent> ls){
			this.list = ls;
		}
		
		public ArrayList<ToryDailyContent> getData(){
			return list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// New cells are built as CONTENT_TYPE_ARCHIVED_RESULTS, and every bind sets it again.
				convertView = new ContentCell(context, ContentCell.CONTENT_TYPE_ARCHIVED_RESULTS);
			}
			final ToryDailyContent content = list.get(position);
			final ContentCell cell = (ContentCell) convertView;
			cell.setContentType(ContentCell.CONTENT_TYPE_ARCHIVED_RESULTS);
			cell.setTitle(content.title);
			cell.setFavorite(model.isFavorite(content.postId));
			cell.setListner(cellListner);
			cell.index = position;
			
			if(Utils.IsNotNull(content.sharingURL)){
				
				cell.getShareBtn().setVisibility(View.VISIBLE);
			}else{
				cell.getShareBtn().setVisibility(View.GONE);
			}			
			imageFetcher.loadImage(content.thumbnailURL, cell.getImageView());
			// Category rows show no date, and each bind hides it again so a recycled cell stays
			// the same.
			cell.getDateText().setVisibility(View.GONE);
			
			return convertView;
		}

		private ContentCell.ContentCellListner cellListner = new ContentCell.ContentCellListner() {
			public void shareBtnClicked(ContentCell cell) {
				ToryDailyContent content = list.get(cell.index);
				sharingManager.hidePopUp();
				sharingManager.shareContent(content, CategoryActivity.this, findViewById(R.id.baseLayout), false);
			}
			
			public void removeBtnClicked(ContentCell cell) {
			}
			
			public void favoriteBtnClicked(ContentCell cell) {
				ToryDailyContent content = list.get(cell.index);
				boolean toBeFavorite = !model.isFavorite(content.postId);
				model.makeFavorite(content.postId, toBeFavorite);
				cell.setFavorite(toBeFavorite);
			}
		};
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if (view == listView) {
			
			// Fires within one row of the end: first 10, visible 5 and total 16 gives 16 >= 16, so
			// it loads; first 9 gives 15, so it does not.
			boolean loadMore = (firstVisibleItem + visibleItemCount + 1) >= totalItemCount;
			
			// totalItemCount > 0 means the adapter list is not empty, so reading its last item
			// below cannot go out of range.
			if(loadMore && totalItemCount > 0 && !isLoadingMoreContent && !reachedEnd){

				isLoadingMoreContent = true;
				shouldAppendToList = true;
				ToryDailyModel model = new ToryDailyModel(this);
				
				CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
				ArrayList<ToryDailyContent> items = adapter.getData();
				
				// The id of the last shown post is the cursor for the next page.
				String lastPostId = items.get( items.size()-1).postId;
				model.loadContentListChronogicalForCategory(this, -1, lastPostId, categoryName, false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
}

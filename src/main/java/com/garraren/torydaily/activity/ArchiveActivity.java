/*
 * Shows one month of archived posts in a list. It starts at the current month and lets the user
 * pick another month through ArchiveDatePickerActivity. onCreate and onActivityResult each start a
 * month load on a new ToryDailyModel and show a progress dialog. loadContentListForMonthFinished
 * dismisses that dialog and, on success, puts the reversed results into ArchivesAdapter. One
 * shared cell listener finds each row's post through the index stored on its ContentCell, while
 * favorites and the hand-off to ContentDetailActivity use the app-wide model held in the model
 * field.
 */
package com.garraren.torydaily.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class ArchiveActivity extends BaseActivity implements View.OnClickListener, ToryDailyModel.ToryDailyModelListener, AdapterView.OnItemClickListener {
	
	private ListView listView;
	private TextView dateTextView;
	private Button datePickerButton;
	/**
	 * monthValue is 1-based (1 is January) and yearValue is the full year; onCreate and
	 * onActivityResult keep both in step with the title.
	 */
	private int monthValue, yearValue;
	private ToryDailyModel model;
	private ProgressDialog progressDialog;
	/**
	 * The adapter starts with this empty list; later loads give the adapter a new list instead of
	 * filling this one.
	 */
	private ArrayList<ToryDailyContent> archivesList;
	private SharingManager sharingManager;
	/**
	 * Loads thumbnails at the ContentCell thumbnail width; its cache is paused, flushed and closed
	 * in step with the activity lifecycle.
	 */
	private ImageFetcher imageFetcher;
	
	// = Views Handling =
	// ==================
	
	private void initializeViews() {
		//init list view
		listView = (ListView) findViewById(R.id.activity_archive_list_view);
		// initializeViews reads archivesList, monthValue and yearValue, so onCreate must set all
		// three before calling it.
		listView.setAdapter(new ArchivesAdapter(archivesList, this));
		listView.setOnItemClickListener(this);
		//init month btn
		datePickerButton = (Button) findViewById(R.id.activity_archive_select_month_button);
		datePickerButton.setOnClickListener(this);
		dateTextView = (TextView) findViewById(R.id.activity_archive_month_title_text_view);
		DateFormatSymbols db = new DateFormatSymbols(Locale.US);
		// getMonths is zero-based, hence monthValue - 1: monthValue 3 picks index 2 and shows
		// "MARCH" followed by the year.
		dateTextView.setText(db.getMonths()[monthValue - 1].toUpperCase(Locale.US) + " " + String.valueOf(yearValue));
	}
	
	// = Base Activity =
	// =================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_archive);
		//init vars
		model = ((ToryDailyApp)getApplication()).getModel();
		sharingManager = new SharingManager();
		// init image fetcher
		final ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(3, this.getApplicationContext());
        imageFetcher = new ImageFetcher(this, ContentCell.getThumbImageWidth(getApplicationContext()));
        imageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(true); 
		//init default date and load list for that date
		Calendar calendar = Calendar.getInstance(Locale.US);
        yearValue = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 matches the 1-based monthValue that the title
        // and the loads expect.
        monthValue = calendar.get(Calendar.MONTH) + 1;
        archivesList = new ArrayList<ToryDailyContent>();
        initializeViews();
        //show progress
        if (progressDialog == null) {
			// Dismissed and reset to null in loadContentListForMonthFinished, or in onDestroy.
			progressDialog = ProgressDialog.show(this, "", "Loading...", true);
		}
        //load
        ToryDailyModel model = new ToryDailyModel(this);
		// The result arrives in loadContentListForMonthFinished, because this activity is passed
		// in as the listener.
		model.loadContentListForMonth(this, yearValue, monthValue);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the fetcher is told to end pending image work early and its cache is
		// flushed; onResume clears the flag again.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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

	// = Interactions =
	// ================

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activity_archive_select_month_button) {
			Intent i = new Intent(this, ArchiveDatePickerActivity.class);
			i.putExtra("year", String.valueOf(yearValue) == null ? "" : String.valueOf(yearValue));
			i.putExtra("month", String.valueOf(monthValue) == null ? "" :  String.valueOf(monthValue));
			// onActivityResult checks for request code 1000; the year and month are sent as
			// decimal strings.
			startActivityForResult(i, 1000);
		}
	}
	
	private void loadArchivedListForMonth(String year, String month) {
		ToryDailyModel model = new ToryDailyModel(this);
		// The picker returns a month name, which Utils.MonthNameToNumber turns into a number
		// before it is parsed.
		model.loadContentListForMonth(this,  Integer.parseInt(year),  Integer.parseInt(Utils.MonthNameToNumber(month)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or any other result leaves the shown month and the list as they were.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			String year = data.getExtras().getString("year"); 
			String month = data.getExtras().getString("month");
			yearValue = Integer.valueOf(year);
			monthValue = Integer.valueOf(Utils.MonthNameToNumber(month));
			// The title shows the picker's month name as given, upper-cased, not the name rebuilt
			// from monthValue.
			dateTextView.setText( month.toUpperCase(Locale.US) + " " + year);
			loadArchivedListForMonth(year, month);
			// The dialog opens after the load has started; the finished callback dismisses
			// whichever dialog is open.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", "Loading...", true);
			}
		}
	}
	
	@Override
	public void loadMetadataFinished(ToryDailyModel model, int resultCode) {
		
	}

	@Override
	public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode, ToryDailyContent[] contentList) {
		
	}

	@Override
	public void loadContentListForMonthFinished(ToryDailyModel model, ToryDailyEntity[] contentList, int resultCode) {
		// The dialog is dismissed before the result is checked, so a failed load does not leave it
		// showing; on failure the rows of the previous month stay.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (resultCode == ResultCodes.SUCCESS) {
			ArchivesAdapter adapter = (ArchivesAdapter) listView.getAdapter();
			ArrayList<ToryDailyContent> list = new ArrayList<ToryDailyContent>();
			for (int i = 0; i < contentList.length; i++) {
				// Each entity is cast to ToryDailyContent, so any other subtype would throw
				// ClassCastException here.
				ToryDailyContent content = (ToryDailyContent) contentList[i];
				list.add(content);
			}
			// Rows appear in the reverse of the order returned: a result of a, b, c is shown as c,
			// b, a.
			Collections.reverse(list);
			adapter.setList(list);
			adapter.notifyDataSetChanged();
			//scroll to top
			listView.smoothScrollToPosition(0);
		}
	}
	
	@Override
	public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity content, int resultCode) {
		
	}
	
	@Override
	public void loadContentListChronologicalForCategoryFinished(ToryDailyModel model, ToryDailyContent[] contentList, int resultCode) {
		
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
		String dataKey = "archive";
		// getItem returns null, so the whole list is read from the adapter itself.
		ArrayList<ToryDailyContent> contents = ((ArchivesAdapter)parent.getAdapter()).getList();
		// The list goes to the detail screen through the shared model under the key "archive"; the
		// intent carries only that key and the start position.
		model.setDataForKey(contents, dataKey);
		Intent i = new Intent(getApplicationContext(), ContentDetailActivity.class);
		i.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
		i.putExtra(ContentDetailActivity.EXTRA_START_INDEX, position);
		i.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_NONE);
		startActivity(i);
	}

	// = LISTVIEW ADAPTER =
	// ====================
	
	private class ArchivesAdapter extends BaseAdapter {
		
		/**
		 * setList replaces this whole list; cellListner reads it at click time, so a click always
		 * uses the current list.
		 */
		ArrayList<ToryDailyContent> list;
		Context context;
		public ArrayList<ToryDailyContent> getList() {
			return list;
		}

		public void setList(ArrayList<ToryDailyContent> list) {
			this.list = list;
		}
		
		public ArchivesAdapter(ArrayList<ToryDailyContent> list, Context context) {
			super();
			this.list = list;
			this.context = context;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// New cells are built as CONTENT_TYPE_ARCHIVED_RESULTS. Recycled cells are set back to it
				// on every bind.
				convertView = new ContentCell(context, ContentCell.CONTENT_TYPE_ARCHIVED_RESULTS);
			}
			final ToryDailyContent content = list.get(position);
			final ContentCell cell = (ContentCell) convertView;
			cell.setContentType(ContentCell.CONTENT_TYPE_ARCHIVED_RESULTS);
			cell.setTitle(content.title);
			cell.setFavorite(model.isFavorite(content.postId));
			cell.setListner(cellListner);
			// The shared listener finds the post through this index, so each bind must rewrite it
			// because recycled cells move between positions.
			cell.index = position;
			
			// The share button is shown only when Utils.IsNotNull accepts the sharing URL; hiding
			// it otherwise stops a recycled cell from keeping an old button.
			if(Utils.IsNotNull(content.sharingURL)){
				
				cell.findViewById(R.id.shareBtn).setVisibility(View.VISIBLE);
			}else{
				cell.findViewById(R.id.shareBtn).setVisibility(View.GONE);
			}
			imageFetcher.loadImage(content.thumbnailURL, (ImageView) cell.findViewById(R.id.imageView));
			// content.date is parsed with the pattern yyyy-MM-dd and shown in upper case as weekday,
			// month name, day and year.
			cell.setDate(Utils.ConvertDateToFormat("yyyy-MM-dd", "EEE, MMMM d, yyyy", content.date).toUpperCase(Locale.US));
			
			return convertView;
		}
		
		/**
		 * A single listener serves every cell; the ContentCell passed to it tells it which row was
		 * tapped.
		 */
		private ContentCell.ContentCellListner cellListner = new ContentCell.ContentCellListner() {
			public void shareBtnClicked(ContentCell cell) {
				ToryDailyContent content = list.get(cell.index);
				sharingManager.hidePopUp();
				sharingManager.shareContent(content, ArchiveActivity.this, findViewById(R.id.baseLayout), false);
			}
			
			public void removeBtnClicked(ContentCell cell) {
			}
			
			public void favoriteBtnClicked(ContentCell cell) {
				ToryDailyContent content = list.get(cell.index);
				// Toggles the favorite: it reads the current state from the model, flips it, saves
				// it, and updates the cell directly without rebinding.
				boolean toBeFavorite = !model.isFavorite(content.postId);
				model.makeFavorite(content.postId, toBeFavorite);
				cell.setFavorite(toBeFavorite);
			}
		};
		
	}

	
}

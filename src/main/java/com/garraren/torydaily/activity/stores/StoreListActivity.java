package com.garraren.torydaily.activity.stores;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.download.WebServiceHandler;
import com.garraren.torydaily.download.WebServiceHandlerListenerAdapter;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.support.AlertManager;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.StoreCell;
import com.vellazo.torydaily.R;

/**
 * Fetches stores for the country, state or zip passed in the intent and lists them. Tapping an
 * address opens StoreDetailActivity, and tapping a phone number dials it.
 */
public class StoreListActivity extends BaseActivity {
	
	/**
	 * The zip the user searched stores for.
	 */
	public static final String EXTRA_ZIP = "zip";
	
	/**
	 * The country the user searched stores for.
	 */
	public static final String EXTRA_COUNTRY = "country";
	
	/**
	 * We need this for fetching stores based on the country.
	 */
	public static final String EXTRA_COUNTRY_CODE = "country_code";
	
	/**
	 * This is the state that the user searched stores for.
	 */
	public static final String EXTRA_STATE = "state";

	/**
	 * We need this for fetching stores based on the state selected.
	 */
	public static final String EXTRA_STATE_CODE = "state_code";
	
	private String zip;
	private String country;
	private String state;
	private String stateCode;
	private String countryCode;
	/**
	 * loadData always overwrites this before the title is set, so this starting value is never
	 * shown.
	 */
	private String resultsFor = "California";
	
	private TextView titleTxtView;			// The text telling the user what stores we are displaying.
	private ListView storeListView;			// The list containing the stores.
	private TextView emptyListTxtView;    	// The text saying no stores were found for the search.
	private ViewGroup progressLayout;       // A simple progress indicator.

	// Data
	private StoreEntity[] stores;
	private StoresAdapter storesAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_store_list);
		
		Intent intent = getIntent();
		this.country = intent.getStringExtra(EXTRA_COUNTRY);
		this.countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE);
		this.state = intent.getStringExtra(EXTRA_STATE);
		this.stateCode = intent.getStringExtra(EXTRA_STATE_CODE);
		this.zip = intent.getStringExtra(EXTRA_ZIP);
		
		bindViews();
		// The progress view stays up until the web service callback hides it, on both success and
		// failure.
		showProgressLayout(true);
		loadData();
	}
	
	private void bindViews() {
		this.titleTxtView = (TextView) findViewById(R.id.titleTxtView);
		this.storeListView = (ListView) findViewById(R.id.storesList);
		this.emptyListTxtView = (TextView) findViewById(R.id.emptyListTxtView);
		this.progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Data methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void loadData() {
		// This only picks the title text, with zip first, then state, then country, and an empty
		// string when none is given. The request itself still sends the country code, state code
		// and zip, leaving out null ones.
		if (this.zip != null) { // Then the user searched based on zip
			this.resultsFor = this.zip;
		} else if (this.state != null) { // Then the user searched based on state
			this.resultsFor = this.state;
		} else if (this.country != null) { // Then the user searched based on country
			this.resultsFor = this.country;
		} else {
			this.resultsFor = "";
		}
		
		WebServiceHandler webHandler = new WebServiceHandler(getApplicationContext(), new WebServiceHandlerListenerAdapter() {
			@Override
			public void webServiceHandlerLocateStoreForCountryCompleted(StoreEntity[] stores, int resultCode) {
				showProgressLayout(false);
				if (resultCode == ResultCodes.SUCCESS) {
					StoreListActivity.this.stores = stores; // Set the data
					bindDataAndRefresh(); // Bind the data to the UI
				} else {
					// The alert's button closes this screen, so a failed fetch always returns the
					// user to the previous screen.
					AlertManager.showAlert(StoreListActivity.this,
										   R.string.alert_title_store_list_fecth_failed, 
										   R.string.alert_message_store_list_fecth_failed,
										   new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
												StoreListActivity.this.finish();
											}
										});
				}
			}
		});
		// Codes are sent, not display names, and any of them may be null.
		webHandler.locateStoreForCountry(this.countryCode, this.stateCode, this.zip);
	}
	
	private void bindDataAndRefresh() {
		this.titleTxtView.setText(getResources().getString(R.string.store_list_results_for_text, this.resultsFor));
		
		// Find out if we need to show the "no results" or if we should show the list.
		if (this.stores == null || this.stores.length == 0) { // When no stores are found.
			this.storeListView.setVisibility(View.GONE);
			this.emptyListTxtView.setVisibility(View.VISIBLE);
		} else {
			this.storeListView.setVisibility(View.VISIBLE);
			this.emptyListTxtView.setVisibility(View.GONE);
			
			// A new adapter is built on every bind. It shares this activity's array, so indexes
			// stored in cells match the stores field.
			this.storesAdapter = new StoresAdapter(this.stores);
			this.storeListView.setAdapter(this.storesAdapter);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Progress Layout
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void showProgressLayout(boolean visible) {
		this.progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// StoresAdapter
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class StoresAdapter extends BaseAdapter {
		
		private StoreEntity[] stores;

		public StoresAdapter(StoreEntity[] stores) {
			this.stores = stores;
		}
		
		public int getCount() {
			return this.stores == null ? 0 : this.stores.length;
		}

		public Object getItem(int position) {
			return this.stores == null ? null : this.stores[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cells are recycled through convertView, which is always a StoreCell returned earlier.
		 * Every field is therefore set again on each call, so values from a previous row do not
		 * show through.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			StoreEntity store = this.stores[position];
			StoreCell storeCell = (StoreCell) convertView;
			
			if (storeCell == null) {
				storeCell = new StoreCell(getApplicationContext());
			}
			
			int padding20 = Utils.convertDpToPixel(getApplicationContext(), 20);
			storeCell.setPadding(padding20, 0, padding20, 0);
			storeCell.setHeader(store.name);
			storeCell.setAddress(store.getDisplayAddress());
			storeCell.setPhoneNumber(store.phone);
			// The single shared listener uses this index to find the tapped store, so it must be
			// refreshed whenever a cell is reused.
			storeCell.index = position;
			storeCell.setListner(storeCellListner);
			
			return storeCell;
		}
	}
	
	/**
	 * One listener serves every cell. It resolves the tapped store through the cell's index rather
	 * than holding the store itself.
	 */
	private StoreCell.StoreCellListner storeCellListner = new StoreCell.StoreCellListner() {
		
		public void phoneClicked(StoreCell cell) {
			int index = cell.index;
			StoreEntity store = StoreListActivity.this.stores[index];
			String phone = store.phone;
			// A store with no phone number makes the tap do nothing.
			if (phone != null) {
				Utils.makePhoneCall(StoreListActivity.this, phone);
			}
		}
		
		public void addressClicked(StoreCell cell) {
			int index = cell.index;
			StoreEntity store = StoreListActivity.this.stores[index];
			
			Intent intent = new Intent(getApplicationContext(), StoreDetailActivity.class);
			// StoreDetailActivity reads this back with getParcelableExtra under the same key.
			intent.putExtra(StoreDetailActivity.EXTRA_STORE, store);
			startActivity(intent);
		}
	};
	
}

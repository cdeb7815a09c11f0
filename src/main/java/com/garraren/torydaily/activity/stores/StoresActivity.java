/*
 * Runs the store search screen. onCreate binds the views, fills the country and state spinners
 * from the model's cached lists or from a web service fetch, and looks up the nearest store for
 * the last saved postal code in a background task. The country and state arrays and nearestStore
 * are the shared state: the spinners and the store cell show them, and the click handlers read
 * them back to build the StoreDetailActivity or StoreListActivity intent.
 */
package com.garraren.torydaily.activity.stores;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.activity.MenuActivity;
import com.garraren.torydaily.activity.search.SearchResultsActivity;
import com.garraren.torydaily.activity.settings.SettingsActivity;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.download.WebServiceHandler;
import com.garraren.torydaily.download.WebServiceHandlerListenerAdapter;
import com.garraren.torydaily.model.LocationEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.model.ToryDailyEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.photofilter.ImageCaptureActivity;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.StoreCell;
import com.vellazo.torydaily.R;

/**
 * The store search: the store nearest to the last known zip code, and a search by country, state
 * or zip code that StoreListActivity lists. The first row of each spinner is blank: nothing chosen.
 */
public class StoresActivity extends BaseActivity {

	private View nearestStoreUnavailableWarningTxt;
	private StoreCell nearestStoreCell;
	private View nearestStoreProgressBar;
	private Spinner selectCountrySpinner;
	private Spinner selectStateSpinner;
	private EditText zipCodeEditTxt;
	private Button submitBtn;

	/**
	 * Same order as the spinner rows after the blank first row; set only by bindLocations.
	 */
	private LocationEntity[] countries;
	private LocationEntity[] states;
	/**
	 * Set by showNearestStore; the store cell's listener reads it, and showNearestStore shows the
	 * cell only when it is non-null.
	 */
	private StoreEntity nearestStore;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_stores);
		bindViews();
		loadLocations();
		loadNearestStore();
	}

	private void bindViews() {
		nearestStoreUnavailableWarningTxt = findViewById(R.id.nearestStoreUnavailableWarningTxt);
		nearestStoreCell = (StoreCell) findViewById(R.id.nearestStoreCell);
		nearestStoreProgressBar = findViewById(R.id.nearestStoreProgressBar);
		selectCountrySpinner = (Spinner) findViewById(R.id.selectCountrySpinner);
		selectStateSpinner = (Spinner) findViewById(R.id.selectStateSpinner);
		zipCodeEditTxt = (EditText) findViewById(R.id.zipCodeEditTxt);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		nearestStoreCell.setListner(nearestStoreCellListner);
		submitBtn.setOnClickListener(this);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Countries and states
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadLocations() {
		final ToryDailyModel model = ((ToryDailyApp) getApplication()).getModel();
		// Either cached list is enough to skip the fetch: both arrays are bound as they are, and a
		// null one gives a spinner with only the blank row.
		if (model.getCountries() != null || model.getStates() != null) {
			bindLocations(model.getCountries(), model.getStates());
			return;
		}
		WebServiceHandler webHandler = new WebServiceHandler(getApplicationContext(), new WebServiceHandlerListenerAdapter() {
			@Override
			public void webServiceHandlerFetchListOfLocationsCompleted(ToryDailyEntity[] statesList, ToryDailyEntity[] countryList, int status) {
				// On failure the model is left unchanged and the spinners are still bound with
				// whatever it holds, so they show at least the blank row.
				if (status == ResultCodes.SUCCESS) {
					model.setStates((LocationEntity[]) statesList);
					model.setCountries((LocationEntity[]) countryList);
				}
				bindLocations(model.getCountries(), model.getStates());
			}
		});
		webHandler.fetchListOfLocations();
	}

	private void bindLocations(LocationEntity[] countries, LocationEntity[] states) {
		this.countries = countries;
		this.states = states;
		// Both adapters are rebuilt on every call, so calling this again replaces every row, the
		// blank first row included.
		selectCountrySpinner.setAdapter(locationAdapter(countries));
		selectStateSpinner.setAdapter(locationAdapter(states));
	}

	private ArrayAdapter<String> locationAdapter(LocationEntity[] locations) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Position 0 is this blank entry, which is why selectedLocation subtracts one.
		adapter.add("");
		if (locations != null) {
			for (LocationEntity location : locations) {
				adapter.add(location.name);
			}
		}
		return adapter;
	}

	/**
	 * The location chosen in a spinner, or null for its blank first row.
	 */
	private LocationEntity selectedLocation(Spinner spinner, LocationEntity[] locations) {
		int position = spinner.getSelectedItemPosition();
		// Example: with three countries, position 2 returns countries[1]; position 0, or an array
		// that is still null, returns null.
		return (locations != null && position > 0) ? locations[position - 1] : null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Nearest store
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadNearestStore() {
		String zip = ((ToryDailyApp) getApplication()).getModel().getLastSavedLocationPostalCode();
		// No saved postal code: the warning shows at once and no request is made.
		if (zip == null) {
			showNearestStore(null);
		} else {
			new NearestStoreTask().execute(zip);
		}
	}

	/**
	 * The store, or the warning when there is none.
	 */
	private void showNearestStore(StoreEntity store) {
		nearestStore = store;
		nearestStoreProgressBar.setVisibility(View.GONE);
		// The progress bar is hidden in both cases; exactly one of the warning and the cell stays
		// visible.
		nearestStoreUnavailableWarningTxt.setVisibility(store == null ? View.VISIBLE : View.GONE);
		nearestStoreCell.setVisibility(store == null ? View.GONE : View.VISIBLE);
		if (store != null) {
			nearestStoreCell.setHeader(store.name);
			nearestStoreCell.setAddress(store.getDisplayAddress());
			nearestStoreCell.setPhoneNumber(store.phone);
		}
	}

	/**
	 * locateStoreForCountryInForeground blocks, so it runs here, off the main thread. The first
	 * store found for the zip code is the nearest.
	 */
	private class NearestStoreTask extends AsyncTask<String, Integer, StoreEntity> {
		protected StoreEntity doInBackground(String... zip) {
			// No listener is passed: the foreground call returns its result directly.
			WebServiceHandler webHandler = new WebServiceHandler(getApplicationContext(), null);
			// Country and state are null, so the search is by postal code alone.
			StoreEntity[] stores = webHandler.locateStoreForCountryInForeground(null, null, zip[0]);
			return (stores != null && stores.length > 0) ? stores[0] : null;
		}

		/**
		 * Runs back on the main thread, where the views can be changed.
		 */
		protected void onPostExecute(StoreEntity store) {
			showNearestStore(store);
		}
	}

	private StoreCell.StoreCellListner nearestStoreCellListner = new StoreCell.StoreCellListner() {

		public void phoneClicked(StoreCell cell) {
			// A store without a phone number ignores the tap.
			if (nearestStore.phone != null) {
				Utils.makePhoneCall(StoresActivity.this, nearestStore.phone);
			}
		}

		public void addressClicked(StoreCell cell) {
			Intent intent = new Intent(getApplicationContext(), StoreDetailActivity.class);
			// StoreEntity is Parcelable, so it travels whole in the intent.
			intent.putExtra(StoreDetailActivity.EXTRA_STORE, nearestStore);
			startActivity(intent);
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Search
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == submitBtn) {
			// Only the criteria the user chose are added; with nothing chosen the list still
			// opens, with no extras.
			Intent intent = new Intent(getApplicationContext(), StoreListActivity.class);
			LocationEntity country = selectedLocation(selectCountrySpinner, countries);
			if (country != null) {
				intent.putExtra(StoreListActivity.EXTRA_COUNTRY, country.name);
				intent.putExtra(StoreListActivity.EXTRA_COUNTRY_CODE, country.code);
			}
			LocationEntity state = selectedLocation(selectStateSpinner, states);
			if (state != null) {
				intent.putExtra(StoreListActivity.EXTRA_STATE, state.name);
				intent.putExtra(StoreListActivity.EXTRA_STATE_CODE, state.code);
			}
			// Trimmed so a zip of only spaces counts as empty and is left out.
			String zip = zipCodeEditTxt.getText().toString().trim();
			if (zip.length() > 0) {
				intent.putExtra(StoreListActivity.EXTRA_ZIP, zip);
			}
			startActivity(intent);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Action bar
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stores, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// BaseActivity handles the item first; only items it leaves unhandled reach the switch.
		boolean isItemSelected = super.onOptionsItemSelected(item);
		if (!isItemSelected) {
			Intent i = null;
			switch (item.getItemId()) {
				case R.id.action_store:
					// This is the store screen: its item closes it.
					finish();
					return true;
				case R.id.action_search:
					i = new Intent(getApplicationContext(), SearchResultsActivity.class);
					break;
				case R.id.action_camera:
					i = new Intent(getApplicationContext(), ImageCaptureActivity.class);
					break;
				case R.id.action_menu:
					i = new Intent(getApplicationContext(), MenuActivity.class);
					break;
				case R.id.action_settings:
					i = new Intent(getApplicationContext(), SettingsActivity.class);
					break;
				default:
					// Items not on this screen's menu return false here, so i is never null past
					// the switch.
					return false;
			}
			// An instance of the target screen already in the task is brought to the front instead
			// of a new one being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			isItemSelected = true;
		}
		return isItemSelected;
	}
}

/*
 * Shows one store passed in the launching intent: its name, address, phone and hours, plus a map
 * marker once the store's coordinates are known. onCreate binds the views and fills in the text,
 * then starts a background task for the store's geolocation address. That task reads the
 * coordinates from a local address table, or on a miss asks a geocoder and saves any result. The
 * result is written to storeLocation on the UI thread, and updateMapStoreLocation draws the marker
 * only when both the map and that location exist. Taps on the two buttons and the phone text are
 * routed through onClick.
 */
package com.garraren.torydaily.activity.stores;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.database.AddressTableManager;
import com.garraren.torydaily.model.AddressEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.support.GeoCoder;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

import java.net.URLEncoder;

public class StoreDetailActivity extends BaseActivity {
	public static final String EXTRA_STORE = "store";

	private TextView storeNameTxtView;
	private TextView addressTxtView;
	private TextView phoneTxtView;
	private Button getDirectionsBtn;
	private Button findMoreLocationsBtn;
	private TextView storeHoursTxtView;
	private GoogleMap map;
	private StoreEntity store;
	/**
	 * Stays null until the background lookup finishes, and remains null if the lookup finds
	 * nothing; while null, no marker is drawn.
	 */
	private LatLng storeLocation;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_store_detail);

		this.store = getIntent().getParcelableExtra(EXTRA_STORE);
		
		bindViews();
		bindDataAndRefresh();
		
		if (store != null) {
			
			// Start the background thread to get store's location (if it is not found in local DB).
			GetLocationForAddressTask task = new GetLocationForAddressTask(getApplicationContext());
			task.execute(store.getGeoLocationAddress());
		}
	}
	
	private void bindViews() {
		this.storeNameTxtView = (TextView) findViewById(R.id.storeNameTxtView);
		this.addressTxtView = (TextView) findViewById(R.id.storeAddressTxtView);
		this.phoneTxtView = (TextView) findViewById(R.id.phoneNumberTxtView);
		this.storeHoursTxtView = (TextView) findViewById(R.id.storeHoursTxtView);
		setupMapIfNeeded();
		this.getDirectionsBtn = (Button) findViewById(R.id.getDirectionsBtn);
		this.findMoreLocationsBtn = (Button) findViewById(R.id.findMoreLocationsBtn);
		// The activity itself is the listener for all three views, so onClick tells them apart by
		// comparing view identity.
		this.getDirectionsBtn.setOnClickListener(this);
		this.findMoreLocationsBtn.setOnClickListener(this);
		this.phoneTxtView.setOnClickListener(this);
	}

	private void setupMapIfNeeded() {
		// The fragment lookup is retried on every call while map is still null, so a later call
		// from updateMapStoreLocation can still obtain the map.
		if (this.map == null) {
			this.map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			if (this.map != null) {
				this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				this.map.getUiSettings().setZoomControlsEnabled(false);
			}
		}
	}
	
	private void bindDataAndRefresh() {
		this.storeNameTxtView.setText(this.store.name);
		this.addressTxtView.setText(this.store.getDisplayAddress());
		this.phoneTxtView.setText(this.store.phone);
		this.storeHoursTxtView.setText(this.store.hours);
		
		updateMapStoreLocation();
	}
	
	private void updateMapStoreLocation() {
		setupMapIfNeeded();
		// On the first call from bindDataAndRefresh, storeLocation is still null, so the marker is
		// actually drawn from onPostExecute.
		if (this.map != null && this.storeLocation != null) {
			// Clearing first keeps at most one marker on the map when this method runs more than
			// once.
			this.map.clear();
			this.map.addMarker(new MarkerOptions().position(this.storeLocation));
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.storeLocation, 16));
		}
	}
	
	public void onClick(View v) {
		// BaseActivity gets the click before the checks below.
		super.onClick(v);
		if (v == this.getDirectionsBtn) {
			// Encodes the address so it fits in the daddr query parameter; for example, spaces
			// become "+".
			String encodedAddress = URLEncoder.encode(this.store.getGeoLocationAddress());
			String url = "http://maps.google.com/maps?daddr=" + encodedAddress;
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}else if (v == this.findMoreLocationsBtn) {
			Intent i = new Intent(this, StoresActivity.class);
			// If StoresActivity is already on the back stack, the activities above it, including
			// this one, are closed instead of a new copy being stacked.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else if (v == this.phoneTxtView && this.store.phone != null) {
			Utils.makePhoneCall(this, this.store.phone);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// GetLocationForAddressTask (Background thread)
	//
	// Description: This thread obtains a latlng from the cache. If there is
	//				no data in the cache, then it contacts Google's GeoCoding
	//				webservice with the address.
	///////////////////////////////////////////////////////////////////////////

	private class GetLocationForAddressTask extends AsyncTask<String, Integer, LatLng> {

		Context context;

		public GetLocationForAddressTask(Context context) {
			this.context = context;
		}

		protected LatLng doInBackground(String... address) {
			LatLng result;

			// Only the first argument is used; onCreate passes exactly one address.
			String addr = address[0];
			AddressTableManager addressTableManager = new AddressTableManager(this.context);

			AddressEntity entity = addressTableManager.getAddressEntityWithAddress(addr);
			
			// A miss in the local table falls back to the network geocoder.
			if (entity == null) {
				GeoCoder geoCoder = new GeoCoder();
				result = geoCoder.getLatLngFromGoogleGeocodingAPI(addr);
				
				// Failed lookups are not saved, so a later visit to the same store tries the
				// geocoder again.
				if (result != null) {
					AddressEntity newEntity = new AddressEntity();
					newEntity.address = addr;
					newEntity.latitude = result.latitude;
					newEntity.longitude = result.longitude;
					
					addressTableManager.insertNew(newEntity);
				}
			} else {
				result = new LatLng(entity.latitude, entity.longitude);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(LatLng result) {
			// Runs on the UI thread, so touching the map here is allowed; a null result leaves the
			// map without a marker.
			StoreDetailActivity.this.storeLocation = result;
			StoreDetailActivity.this.updateMapStoreLocation();
		}
	}
}

/*
 * Checks the store detail screen under Robolectric. A store is built in memory and passed to the
 * activity as a parcelable extra. The activity shows the store's fields, places one map marker,
 * and its buttons start call, directions and store-search intents. The marker position comes
 * either from geocoding by the stub server, after which it is written to the address table, or
 * straight from a row already in that table. Both tests clear the address table first, so each
 * starts from a known cache state whatever order the tests run in.
 */
package com.garraren.torydaily.activity.stores;

import static com.garraren.torydaily.PostsTest.text;
import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garraren.torydaily.database.AddressTableManager;
import com.garraren.torydaily.model.AddressEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

/** A store's detail, its map marker (geocoded through the stub server, cached) and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailActivityTest {

	/**
	 * The stub server must be running before any activity is built, since a cache miss geocodes
	 * through it.
	 */
	@BeforeClass
	public static void startStub() {
		StubServer.start();
	}

	/**
	 * Only name, address, zip and phone vary. City, state and country are fixed, so the expected
	 * address block is always "<address>\nNew York, NY <zip>".
	 */
	private static StoreEntity store(String name, String address, String zip, String phone) {
		StoreEntity store = new StoreEntity();
		store.name = name;
		store.address = address;
		store.city = "New York";
		store.state = "NY";
		store.zip = zip;
		store.country = "US";
		store.phone = phone;
		store.hours = "Mon-Sat 10am-8pm";
		return store;
	}

	/** The detail of the store, once its map has a marker: the marker's position. */
	private static LatLng marker(StoreDetailActivity activity) throws Exception {
		// The map fragment is found by its layout id. The marker may appear only after setup has
		// returned, so waitFor polls until exactly one exists before its position is read.
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() == 1);
		return map.getMarkers().get(0).getPosition();
	}

	@Test
	public void showsTheStoreWithItsGeocodedMarkerAndItsButtonsCallDirectAndFindMore() throws Exception {
		AddressTableManager addresses = new AddressTableManager(RuntimeEnvironment.getApplication());
		// Emptying the table forces a cache miss for this address, so the position below must come
		// from the stub server.
		addresses.deleteAll();
		StoreEntity soho = store("SoHo", "151 Mercer Street", "10012", "(212) 555-0101");
		StoreDetailActivity activity = Robolectric.buildActivity(StoreDetailActivity.class,
				new Intent().putExtra(StoreDetailActivity.EXTRA_STORE, soho)).setup().get();
		assertEquals("SoHo", text(activity, R.id.storeNameTxtView));
		assertEquals("151 Mercer Street\nNew York, NY 10012", text(activity, R.id.storeAddressTxtView));
		assertEquals("(212) 555-0101", text(activity, R.id.phoneNumberTxtView));
		assertEquals("Mon-Sat 10am-8pm", text(activity, R.id.storeHoursTxtView));

		// cache miss: geocoded by the stub server, then kept in the address table
		LatLng position = marker(activity);
		// These are the coordinates the stub server gives for this address. The small tolerance
		// only absorbs floating point rounding.
		assertEquals(40.7252, position.latitude, 1e-6);
		assertEquals(-73.9983, position.longitude, 1e-6);
		// The cache is looked up by getGeoLocationAddress(), the same key the cached-address test
		// inserts under.
		assertEquals(40.7252, addresses.getAddressEntityWithAddress(soho.getGeoLocationAddress()).latitude, 1e-6);

		activity.findViewById(R.id.phoneNumberTxtView).performClick();
		// getNextStartedActivity consumes the next recorded intent, so each button's intent is
		// read before the next click.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The phone text goes into the tel URI as it stands, parentheses and spaces included.
		assertEquals("tel:(212) 555-0101", call.getDataString());

		activity.findViewById(R.id.getDirectionsBtn).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The destination is the form-encoded full address "151 Mercer Street, New York, NY 10012,
		// US": spaces become + and commas become %2C.
		assertEquals("http://maps.google.com/maps?daddr=151+Mercer+Street%2C+New+York%2C+NY+10012%2C+US", directions.getDataString());

		activity.findViewById(R.id.findMoreLocationsBtn).performClick();
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoresActivity.class.getName(), more.getComponent().getClassName());
		// With FLAG_ACTIVITY_CLEAR_TOP set, an existing search screen lower in the stack is
		// brought back rather than stacked a second time.
		assertTrue((more.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void cachedAddressIsNotGeocodedAgain() throws Exception {
		StoreEntity madison = store("Madison Avenue", "797 Madison Avenue", "10065", "(212) 555-0102");
		AddressTableManager addresses = new AddressTableManager(RuntimeEnvironment.getApplication());
		addresses.deleteAll();
		AddressEntity cached = new AddressEntity();
		cached.address = madison.getGeoLocationAddress();
		// These are deliberately artificial coordinates. An exact match with zero tolerance shows
		// the marker took the cached row rather than a geocoded value.
		cached.latitude = 1;
		cached.longitude = 2;
		addresses.insertNew(cached);

		LatLng position = marker(Robolectric.buildActivity(StoreDetailActivity.class,
				new Intent().putExtra(StoreDetailActivity.EXTRA_STORE, madison)).setup().get());
		assertEquals(1, position.latitude, 0);
		assertEquals(2, position.longitude, 0);
	}
}

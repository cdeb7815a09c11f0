/*
 * Drives the store list screen through the intent extras it is started with and the stub server's
 * store search. list() builds the activity and blocks until the progress layout is hidden, which
 * marks the fetch as finished, so every assertion runs on settled results. The tests cover the
 * title chosen from the extras, row content and row clicks, the empty-list state, and the alert
 * shown when no connection can be made.
 */
package com.garraren.torydaily.activity.stores;

import static com.garraren.torydaily.PostsTest.text;
import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.view.StoreCell;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

/** The stores of a search from GetStores (stub server), their title, rows and calls. */
@RunWith(RobolectricTestRunner.class)
public class StoreListActivityTest {

	/**
	 * Started once for the class; every test here fetches stores from it.
	 */
	@BeforeClass
	public static void startStub() {
		StubServer.start();
	}

	/** The list for these extras (name, code pairs and zip; null: left out), once its fetch is done. */
	private static StoreListActivity list(String country, String countryCode, String state, String stateCode, String zip) throws Exception {
		// putExtra with a null value still adds the key, so the activity reads null for any part
		// that was left out.
		Intent intent = new Intent().putExtra(StoreListActivity.EXTRA_COUNTRY, country).putExtra(StoreListActivity.EXTRA_COUNTRY_CODE, countryCode)
				.putExtra(StoreListActivity.EXTRA_STATE, state).putExtra(StoreListActivity.EXTRA_STATE_CODE, stateCode).putExtra(StoreListActivity.EXTRA_ZIP, zip);
		final StoreListActivity activity = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
		// The progress layout going GONE marks the end of the fetch, whether it succeeded or
		// failed; the failure test relies on this as well.
		waitFor(() -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		return activity;
	}

	@Test
	public void listsTheStoresOfTheStateAndEachRowCallsOrOpensItsStore() throws Exception {
		StoreListActivity activity = list("United States", "US", "New York", "NY", null);
		assertEquals("Results for New York", text(activity, R.id.titleTxtView));
		ListView stores = (ListView) activity.findViewById(R.id.storesList);
		// The stub server returns three stores for New York.
		assertEquals(3, stores.getAdapter().getCount());

		// getView with a null convertView builds a fresh cell, the same way the list would for its
		// first row.
		StoreCell cell = (StoreCell) stores.getAdapter().getView(0, null, stores);
		assertEquals("SoHo", cell.getHeader().toString());
		assertEquals("151 Mercer Street\nNew York, NY 10012", cell.getAddress().toString());
		// The phone and address areas of a row are separate click targets. The phone starts a
		// call, and the address opens the detail screen with the whole StoreEntity as a
		// parcelable.
		cell.findViewById(R.id.phoneNumberTxtView).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:(212) 555-0101", call.getDataString());

		cell.findViewById(R.id.addressLayout).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("SoHo", ((StoreEntity) detail.getParcelableExtra(StoreDetailActivity.EXTRA_STORE)).name);
	}

	@Test
	public void titleNamesTheZipBeforeTheStateAndTheCountryAndNoStoreShowsTheEmptyText() throws Exception {
		StoreListActivity byZip = list("United States", "US", "New York", "NY", "10024");
		// When both zip and state are given, the title uses the zip. Zip takes precedence over
		// state, and state over country.
		assertEquals("Results for 10024", text(byZip, R.id.titleTxtView));
		assertEquals(View.GONE, byZip.findViewById(R.id.emptyListTxtView).getVisibility());

		StoreListActivity byCountry = list("Japan", "JP", null, null, null);
		assertEquals("Results for Japan", text(byCountry, R.id.titleTxtView));
		// The stub returns no stores for Japan, so the empty text is shown and the list itself is
		// hidden.
		assertEquals(View.VISIBLE, byCountry.findViewById(R.id.emptyListTxtView).getVisibility());
		assertEquals(View.GONE, byCountry.findViewById(R.id.storesList).getVisibility());
	}

	@Test
	public void failedFetchShowsItsAlertWhoseButtonClosesTheList() throws Exception {
		// The default ProxySelector is JVM-wide, so it is saved and restored in finally. Otherwise
		// later tests in the same JVM would also fail to connect.
		ProxySelector saved = ProxySelector.getDefault();
		// the network is down: every connection goes through a SOCKS proxy that is not there
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// No SOCKS server listens on loopback port 1, so every connection fails and the
				// fetch takes its error path.
				return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
			}

			// Nothing needs recording here; the failure reaches the activity through the fetch
			// itself.
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		StoreListActivity activity;
		try {
			activity = list("United States", "US", null, null, null);
		} finally {
			ProxySelector.setDefault(saved);
		}
		// The alert is read after the selector has been restored; list() has already waited for
		// the fetch to finish, so the dialog exists by now.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_message_store_list_fecth_failed), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is drained so any work the button posts has run before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}

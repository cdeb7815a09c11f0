/*
 * Tests the store search form. The form takes its countries and states from the app-wide model,
 * shows either the nearest store for a saved zip or a warning, and on submit starts the store list
 * with the chosen values as extras. The first test sets the model's lists directly and has no
 * saved zip. The second saves a zip in preferences and lets the stub server supply both the
 * nearest store and the locations.
 */
package com.garraren.torydaily.activity.stores;

import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.model.LocationEntity;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.view.StoreCell;
import com.vellazo.torydaily.R;
import com.vellazo.torydaily.stub.StubServer;

/** The store search form starts the store list with the chosen country, state and zip. */
@RunWith(RobolectricTestRunner.class)
public class StoresActivityTest {

	/**
	 * Sets only name, code and the state flag: the name is what the spinner shows and the code is
	 * what is passed on as an extra.
	 */
	private static LocationEntity location(String name, String code, boolean isState) {
		LocationEntity location = new LocationEntity();
		location.name = name;
		location.code = code;
		location.isState = isState;
		return location;
	}

	@Test
	public void formStartsStoreListWithItsExtras() {
		// The model lives on the application, so the lists set here are the ones the activity
		// reads when it builds its spinners.
		ToryDailyModel model = ((ToryDailyApp) RuntimeEnvironment.getApplication()).getModel();
		model.setCountries(new LocationEntity[] { location("Canada", "CA", false), location("United States", "US", false) });
		model.setStates(new LocationEntity[] { location("New York", "NY", true) });
		StoresActivity stores = Robolectric.buildActivity(StoresActivity.class).setup().get();

		// no saved zip code: no nearest store, the warning instead
		assertEquals(View.VISIBLE, stores.findViewById(R.id.nearestStoreUnavailableWarningTxt).getVisibility());
		assertEquals(View.GONE, stores.findViewById(R.id.nearestStoreCell).getVisibility());

		((Spinner) stores.findViewById(R.id.selectCountrySpinner)).setSelection(2);
		((EditText) stores.findViewById(R.id.zipCodeEditTxt)).setText("10001");
		// Selection 2 picked United States, because position 0 is the blank row, followed by
		// Canada and then United States.
		stores.findViewById(R.id.submitBtn).performClick();

		Intent next = shadowOf(stores).getNextStartedActivity();
		assertEquals(StoreListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("United States", next.getStringExtra(StoreListActivity.EXTRA_COUNTRY));
		assertEquals("US", next.getStringExtra(StoreListActivity.EXTRA_COUNTRY_CODE));
		// No state was chosen, so both state extras stay null even though the model holds New
		// York.
		assertNull(next.getStringExtra(StoreListActivity.EXTRA_STATE));
		assertNull(next.getStringExtra(StoreListActivity.EXTRA_STATE_CODE));
		assertEquals("10001", next.getStringExtra(StoreListActivity.EXTRA_ZIP));
	}

	@Test
	public void nearestStoreOfTheSavedZipAndTheLocationsComeFromTheWebService() throws Exception {
		// Only this test reads from the web service, so the stub server is started here rather
		// than for the whole class.
		StubServer.start();
		ToryDailyApp app = (ToryDailyApp) RuntimeEnvironment.getApplication();
		// The nearest-store lookup uses this saved zip; for "10012" the stub server's answer is
		// SoHo.
		app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString(ToryDailyModel.LAST_KNOWN_LOCATION, "10012").commit();
		StoresActivity stores = Robolectric.buildActivity(StoresActivity.class).setup().get();
		StoreCell cell = (StoreCell) stores.findViewById(R.id.nearestStoreCell);
		// The nearest-store cell and the countries both arrive asynchronously, so the wait covers
		// both before any assertion runs.
		waitFor(() -> cell.getVisibility() == View.VISIBLE && app.getModel().getCountries() != null);

		assertEquals(View.VISIBLE, cell.getVisibility());
		assertEquals("SoHo", cell.getHeader().toString());
		assertEquals(View.GONE, stores.findViewById(R.id.nearestStoreUnavailableWarningTxt).getVisibility());
		// the countries are kept on the model and listed after the blank row
		assertEquals(app.getModel().getCountries().length + 1, ((Spinner) stores.findViewById(R.id.selectCountrySpinner)).getCount());
		// The states are loaded as well, not only the countries.
		assertTrue(app.getModel().getStates().length > 0);

		cell.findViewById(R.id.addressLayout).performClick();
		// The address area of the nearest-store cell opens the detail screen, just as a row in the
		// store list does.
		Intent next = shadowOf(stores).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("SoHo", ((StoreEntity) next.getParcelableExtra(StoreDetailActivity.EXTRA_STORE)).name);
	}
}

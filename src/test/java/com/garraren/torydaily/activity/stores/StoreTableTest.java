/*
 * Checks that loading stores through the model replaces the store table's content with the latest
 * result instead of adding to it. Two loads run one after the other, Florida then New York, each
 * awaited through the number of results the listener has received. Only the New York rows may
 * remain, in id order. One row is then read back through the table manager's cursor wrapper to
 * check that every column maps onto its StoreEntity field.
 */
package com.garraren.torydaily.activity.stores;

import static com.garraren.torydaily.PostsTest.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.garraren.torydaily.database.StoreTableManager;
import com.garraren.torydaily.database.ToryDailyDbOpenHelper;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.model.StoreEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyModelListenerAdapter;
import com.vellazo.torydaily.stub.StubServer;

/** ToryDailyModel.loadStores keeps the stores of GetStores (stub server) in the store table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTableTest {

	/**
	 * Both loads fetch their stores from the stub server, so it must be running first.
	 */
	@BeforeClass
	public static void startStub() {
		StubServer.start();
	}

	@Test
	public void loadStoresReplacesTheStoreTableWithTheResult() throws Exception {
		// The listener appends each result code here; the list's size tells the test how many
		// loads have finished.
		final List<Integer> results = new ArrayList<Integer>();
		ToryDailyModel model = new ToryDailyModel(RuntimeEnvironment.getApplication());
		ToryDailyModelListenerAdapter listener = new ToryDailyModelListenerAdapter() {
			public void loadStoresFinished(ToryDailyModel m, int resultCode) {
				results.add(resultCode);
			}
		};
		// The first load only fills the table with other rows. If a load appended instead of
		// replacing, those rows would come before the New York ones in the check below.
		model.loadStores(listener, "US", "FL", null);
		waitFor(() -> results.size() == 1);
		model.loadStores(listener, "US", "NY", null);
		waitFor(() -> results.size() == 2);
		// Only the second result code is checked; the first load matters only as something to be
		// replaced.
		assertEquals(ResultCodes.SUCCESS, results.get(1));

		Cursor rows = ToryDailyDbOpenHelper.getSharedInstance(RuntimeEnvironment.getApplication()).getOpenDatabase()
				.query(StoreTableManager.TABLE_NAME, new String[] { "name", "city", "phone" }, null, null, null, null, StoreTableManager.COLUMN_ID);
		List<String> stored = new ArrayList<String>();
		while (rows.moveToNext())
			stored.add(rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2));
		rows.close();
		assertEquals("[SoHo|New York|(212) 555-0101, Madison Avenue|New York|(212) 555-0102, Roosevelt Field|Garden City|(516) 555-0103]", stored.toString());

		// a row read back through the table's cursor wrapper has all its fields
		rows = ToryDailyDbOpenHelper.getSharedInstance(RuntimeEnvironment.getApplication()).getOpenDatabase()
				.query(StoreTableManager.TABLE_NAME, StoreTableManager.ALL_COLUMNS, null, null, null, null, StoreTableManager.COLUMN_ID);
		rows.moveToFirst();
		// StoreEntityCursor is an inner class, so it is created through a StoreTableManager
		// instance.
		StoreEntity soho = new StoreTableManager(RuntimeEnvironment.getApplication()).new StoreEntityCursor(rows).getToryDailyContent();
		rows.close();
		// The part after the last "|" is the complex field, and it must be empty. String.join
		// writes "null" for a null element, so this also shows the column reads back as an empty
		// string rather than null.
		assertEquals("SoHo|151 Mercer Street|New York|NY|10012|US|(212) 555-0101|Mon-Sat 10am-8pm, Sun 11am-7pm|",
				String.join("|", soho.name, soho.address, soho.city, soho.state, soho.zip, soho.country, soho.phone, soho.hours, soho.complex));
	}
}

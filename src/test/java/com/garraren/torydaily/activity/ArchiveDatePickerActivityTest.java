/*
 * Checks that the month picker, given a year and a month number, returns RESULT_OK with the year
 * unchanged and the month as its English name, and that Utils.MonthNameToNumber turns that name
 * back into the number.
 */
package com.garraren.torydaily.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

/** The archive's month picker takes the month as a number and gives back its name. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDatePickerActivityTest {

	@Test
	public void monthNumberInMonthNameOut() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ArchiveDatePickerActivity.class)
				.putExtra("year", "2014").putExtra("month", "3");
		ArchiveDatePickerActivity picker = Robolectric.buildActivity(ArchiveDatePickerActivity.class, in).setup().get();

		// Clicking done without changing anything returns the values passed in, so 3 goes in and
		// March comes out.
		picker.findViewById(R.id.activity_archive_date_picker_done_button).performClick();

		ShadowActivity shadow = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("2014", shadow.getResultIntent().getStringExtra("year"));
		String month = shadow.getResultIntent().getStringExtra("month");
		assertEquals("March", month);
		// what ArchiveActivity does with it
		assertEquals("3", Utils.MonthNameToNumber(month));
	}
}

/*
 * Lets the user pick a year and a month on two wheels filled from the year_array and month_array
 * resources, preset from the starting intent. Each wheel's value is an index into its array, so
 * the lookups in onCreate and onClick rely on the wheels and the arrays sharing one order.
 */
package com.garraren.torydaily.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.garraren.torydaily.BaseActivity;
import com.vellazo.torydaily.R;

import java.util.Arrays;

/**
 * Picks the archive's year and month. It is given "year" (digits) and "month" (1 to 12) and, on
 * Done, returns RESULT_OK with "year" (digits) and "month" (the month's English name, as in
 * month_array).
 */
public class ArchiveDatePickerActivity extends BaseActivity {

	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private Button doneButton;
	/**
	 * Kept after onCreate so onClick can turn each wheel's index back into its text.
	 */
	private String[] years;
	private String[] months;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_archive_date_picker);

		years = getResources().getStringArray(R.array.year_array);
		months = getResources().getStringArray(R.array.month_array);

		yearPicker = (NumberPicker) findViewById(R.id.activity_archive_date_picker_year_picker);
		monthPicker = (NumberPicker) findViewById(R.id.activity_archive_date_picker_month_picker);
		doneButton = (Button) findViewById(R.id.activity_archive_date_picker_done_button);
		setUpPicker(yearPicker, years);
		setUpPicker(monthPicker, months);
		doneButton.setOnClickListener(this);

		// A year missing from year_array starts on the last year.
		int yearIndex = Arrays.asList(years).indexOf(getIntent().getStringExtra("year"));
		yearPicker.setValue(yearIndex >= 0 ? yearIndex : years.length - 1);
		try {
			// A month of 1 to 12 becomes the wheel index 0 to 11: "3" gives 2, the third entry of
			// month_array. Integer.parseInt throws NumberFormatException on a null extra too, and
			// the catch absorbs it.
			monthPicker.setValue(Integer.parseInt(getIntent().getStringExtra("month")) - 1);
		} catch (NumberFormatException e) {
			// No month given: January.
		}
	}

	private void setUpPicker(NumberPicker picker, String[] values) {
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		// Set after setMaxValue, which recomputes wrapping from the range and would otherwise
		// overrule this.
		picker.setWrapSelectorWheel(false);
		// Keeps the picker's inner text field from taking focus, so values change only by
		// scrolling.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == doneButton) {
			Intent data = new Intent();
			data.putExtra("year", years[yearPicker.getValue()]);
			data.putExtra("month", months[monthPicker.getValue()]);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}

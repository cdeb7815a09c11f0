/*
 * Lets the user pick which categories send notifications, the hour of day to be notified and
 * whether local notifications are on, all by editing the NotificationsSettings object held by the
 * app's model. onCreate wires the views, then loadData builds a sorted category list from the
 * metadata plus the deal-of-the-day label, then bindDataAndRefresh adds one checkbox row per
 * category and sets the spinner and toggle from the stored settings. Each listener writes straight
 * into that shared settings object and calls saveNotificationSettings at once. onStop then calls
 * sendUrbanAirshipDeviceTags.
 */
package com.garraren.torydaily.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.model.MetaDataEntity;
import com.garraren.torydaily.model.NotificationsSettings;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.ViewCheckboxValue;
import com.vellazo.torydaily.R;

import java.util.Arrays;
import java.util.Locale;

public class NotificationSettingsActivity extends BaseActivity {

	private String[] categories;
	/**
	 * Twenty-four hourly labels, and a label's index is the value stored in notifyTime; for
	 * example "3:00 PM" is index 15.
	 */
	private String[] times={"12:00 AM","1:00 AM","2:00 AM","3:00 AM","4:00 AM","5:00 AM","6:00 AM","7:00 AM",
	                        "8:00 AM","9:00 AM","10:00 AM","11:00 AM","12:00 PM","1:00 PM","2:00 PM","3:00 PM",
	                        "4:00 PM","5:00 PM","6:00 PM","7:00 PM","8:00 PM","9:00 PM","10:00 PM","11:00 PM"};
	
	private NotificationsSettings settings;
	private LinearLayout categoriesLayout;
	private ToryDailyModel model;
	private Spinner timeOfDaySpinner;
	private ViewCheckboxValue localNotificationsView;
	
	/**
	 * One listener shared by all category rows; the row label lowercased with Locale.US is the key
	 * in the disabled set, so a checked row means the category is enabled.
	 */
	private View.OnClickListener categoriesClickListner = new View.OnClickListener(){
		public void onClick(View v)
		{
			ViewCheckboxValue view = (ViewCheckboxValue) v;
			// The click flips the box first, so the isChecked test below reads the new state.
			view.setChecked(!view.isChecked());
			if(view.isChecked())
			{
				//enable
				settings.removeFromDisabledCategories(view.getLabel().toString().toLowerCase(Locale.US));
			}
			else
			{
				//disable
				settings.addToDisabledCategories(view.getLabel().toString().toLowerCase(Locale.US));
			}	
			
			model.saveNotificationSettings();
		}
	};

	private View.OnClickListener localNotificationsViewListner = new View.OnClickListener(){
		public void onClick(View v)
		{
			// Same flip-then-read order as the category rows, so the stored flag matches what the
			// user now sees.
			localNotificationsView.setChecked(!localNotificationsView.isChecked());
			settings.localNotifications = localNotificationsView.isChecked();
			model.saveNotificationSettings();
		}
	};
	
	private AdapterView.OnItemSelectedListener timeSelectListner = new AdapterView.OnItemSelectedListener(){

		public void onItemSelected(AdapterView<?> parent, View view,
				int selection, long id) {
			// Reads the spinner's position rather than the selection argument; both index into
			// times, so the stored value stays within 0 to 23.
			settings.notifyTime = timeOfDaySpinner.getSelectedItemPosition();
			model.saveNotificationSettings();
		}// eof on item selected

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}// eof on nothing selected
		
	};
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setInternalContentView(R.layout.activity_notification_settings);
		// The model must be set before loadData, and bindViews must run before bindDataAndRefresh,
		// which uses the views and the loaded settings.
		model = ((ToryDailyApp) getApplication()).getModel();
		bindViews();
		loadData();
		bindDataAndRefresh();
	}
	
	protected void onStop() 
	{
		super.onStop();
		// Runs each time the screen stops, after the listeners have already saved every edit.
		model.sendUrbanAirshipDeviceTags();
	}
	
	private void bindViews()
	{
		categoriesLayout = (LinearLayout) findViewById(R.id.categoriesLayout);
		timeOfDaySpinner = (Spinner) findViewById(R.id.timeOfDaySpinner);
		timeOfDaySpinner.setOnItemSelectedListener(timeSelectListner);
		localNotificationsView = (ViewCheckboxValue) findViewById(R.id.localNotificationsView);
		localNotificationsView.setLabel(getResources().getString(R.string.notification_settings_local_notifications_label));
		
	}
	
	private void loadData()
	{
		MetaDataEntity metadata = model.getMetaData();
		settings = model.getNotificationSettings();
		if(metadata!=null && metadata.categories!=null)
		{
			// One extra slot holds the deal-of-the-day label; with 3 metadata categories the array
			// has length 4 and the label sits at index 3 before sorting.
			categories = new String[metadata.categories.length +1];
			for(int i=0; i<metadata.categories.length; i++)
				categories[i] = metadata.categories[i];
			categories[categories.length-1] = ToryDailyModel.DEAL_OF_THE_DAY_LABEL;
		}
		// categories stays null when there is no metadata, so only the spinner and toggle are
		// shown.
		if(categories!=null){
			// Sorts with String's natural, case-sensitive order, so the deal label lands among the
			// others rather than last.
			Arrays.sort(categories);
		}
	}
	
	private void bindDataAndRefresh()
	{
		// Cleared first so a second call does not add the rows twice.
		categoriesLayout.removeAllViews();
		// categories stay null when no metadata has been loaded
		if(categories!=null)
		{
		for(int i=0; i<categories.length; i++)
		{
			String category =categories[i];
			ViewCheckboxValue categoryView = new ViewCheckboxValue(this);
			categoryView.setOnClickListener(categoriesClickListner);
			categoryView.setLabel(category);
			// A row starts checked unless its lowercased label is in the disabled set.
			categoryView.setChecked(!settings.isInDisabledCategories(category.toLowerCase(Locale.US)));
			categoriesLayout.addView(categoryView);
			// Separators go only between rows: n categories get n-1 lines.
			if(i<categories.length-1)
			{
				//add line
				View seperator = new View(this);
				ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(getApplicationContext(), 1));
				seperator.setLayoutParams(lp);
				seperator.setBackgroundColor(getResources().getColor(R.color.color_grayBC));
				categoriesLayout.addView(seperator);
			}
		}
		}
		ArrayAdapter<String> timesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, times);
		timesAdapter .setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		timeOfDaySpinner.setAdapter(timesAdapter);
		// notifyTime is used directly as an index into times, so it must lie between 0 and 23.
		timeOfDaySpinner.setSelection(settings.notifyTime);
		
		localNotificationsView.setOnClickListener(localNotificationsViewListner);
		localNotificationsView.setChecked(settings.localNotifications);
		
	}
	
}

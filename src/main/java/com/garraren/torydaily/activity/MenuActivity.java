/*
 * Shows the app's navigation menu. It builds the row list from the model's metadata categories,
 * sorted, with a fixed header of a blank spacer row, an "Archive" row and a second spacer. Tapping
 * "Archive" opens ArchiveActivity, and tapping a category opens CategoryActivity with that
 * category's name. The options menu hands items to the base class first, then either closes this
 * screen or opens search, stores, camera or settings.
 */
package com.garraren.torydaily.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.activity.search.SearchResultsActivity;
import com.garraren.torydaily.activity.settings.SettingsActivity;
import com.garraren.torydaily.activity.stores.StoresActivity;
import com.garraren.torydaily.model.MetaDataEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.photofilter.ImageCaptureActivity;
import com.vellazo.torydaily.R;

import java.util.ArrayList;
import java.util.Collections;

public class MenuActivity extends BaseActivity {

    private ListView listView;

    /**
     * Rows shown by the list: index 0 and 2 are blank spacers, index 1 is "Archive", and index 3
     * onward are the sorted category names. The adapter and the click listener both index straight
     * into this list.
     */
    private ArrayList<String> listItemsArray;

    private void initializeViews() {

        ToryDailyModel model = ((ToryDailyApp) getApplication()).getModel();

        MetaDataEntity metaData = model.getMetaData();

        listItemsArray = new ArrayList<String>();

        // When the metadata or its categories are null, no category rows are added, but the three
        // fixed rows are still inserted below.
        if ((metaData != null) && (metaData.categories != null)) {

            for (int i = 0; i < metaData.categories.length; i++) {

                listItemsArray.add(metaData.categories[i]);
            }
        }

        // The categories are sorted before the fixed rows go in, so the header stays on top. Each
        // insert at index 0 pushes earlier rows down, so they are added in reverse. For example,
        // categories {"Style", "Beauty"} become ["", "Archive", "", "Beauty", "Style"].
        Collections.sort(listItemsArray);
        listItemsArray.add(0, "");
        listItemsArray.add(0, "Archive");
        listItemsArray.add(0, "");

        listView = (ListView) findViewById(R.id.activity_menu_list_view);

        listView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new cell is inflated on every call, and convertView is never reused.
                View cellView = getLayoutInflater().inflate(R.layout.activity_menu_cell, null);

                TextView mTextView = (TextView) cellView.findViewById(R.id.activity_menu_cell_textView);

                // These positions must match the spacer slots built in initializeViews. They are
                // painted gray33 and shown with no text.
                if ((position == 0) || (position == 2)) {

                    mTextView.setBackgroundColor(getResources().getColor(R.color.gray33));
                    mTextView.setText("");

                } else {

                    mTextView.setText(listItemsArray.get(position));
                }

                return cellView;
            }

            @Override
            public long getItemId(int position) {

                // Item ids and items are not used, because the click listener reads listItemsArray
                // by position.
                return 0;
            }

            @Override
            public Object getItem(int position) {

                return null;
            }

            @Override
            public int getCount() {

                return listItemsArray.size();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps on the two spacer rows are ignored.
                if ((position != 0) && (position != 2)) {

                    view.setBackgroundColor(Color.WHITE);

                    Intent intent = null;

                    if (position == 1) {

                        intent = new Intent(MenuActivity.this, ArchiveActivity.class);

                    } else {

                        intent = new Intent(MenuActivity.this, CategoryActivity.class);
                        // The category name string itself is passed as the extra, so
                        // CategoryActivity receives exactly the text shown in the row.
                        intent.putExtra(CategoryActivity.CATEGORY_KEY, listItemsArray.get(position));
                    }

                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setInternalContentView(R.layout.activity_menu);

        initializeViews();
    }

    @Override
    protected boolean shouldShowOptionsButton() {

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base class gets the first chance at each item, and only items it leaves unhandled
        // reach the switch below.
        boolean didHandle = super.onOptionsItemSelected(item);

        if (!didHandle) {

            Intent mIntent = null;

            switch (item.getItemId()) {

                case R.id.action_menu: {

                    // The menu item closes this screen, returning to the activity underneath.
                    this.finish();

                    didHandle = true;
                }
                break;

                case R.id.action_search: {

                    mIntent = new Intent(this.getApplicationContext(), SearchResultsActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a second copy. The other three launches below use the
                    // same flag.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    this.startActivity(mIntent);

                    didHandle = true;
                }
                break;

                case R.id.action_store: {

                    mIntent = new Intent(this.getApplicationContext(), StoresActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    this.startActivity(mIntent);

                    didHandle = true;
                }
                break;

                case R.id.action_camera: {

                    mIntent = new Intent(this.getApplicationContext(), ImageCaptureActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    this.startActivity(mIntent);

                    didHandle = true;
                }
                break;

                case R.id.action_settings: {

                    mIntent = new Intent(this.getApplicationContext(), SettingsActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    this.startActivity(mIntent);

                    didHandle = true;
                }
                break;

            }
        }

        // Unknown items return false, so they are not reported as consumed.
        return didHandle;
    }
}

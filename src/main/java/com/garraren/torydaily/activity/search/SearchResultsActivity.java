/*
 * Runs a search screen that sends the typed query to ToryDailyModel, shows the returned posts and
 * products in one list under two tabs, and loads more rows as the user scrolls to the bottom. A
 * query flows from onClick through performSearch to the model, whose searchForQueryFinished
 * callback replaces or appends to the two result lists and calls refreshUI, which re-points the
 * shared adapter at the selected tab's list. Paging state lives in a few boolean fields that
 * onClick, performSearch, searchForQueryFinished and onScroll set and clear in turn. Two typed
 * words, apid and buildinfo, show diagnostic dialogs instead of searching.
 */
package com.garraren.torydaily.activity.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.activity.MenuActivity;
import com.garraren.torydaily.activity.ShopActivity;
import com.garraren.torydaily.activity.content.ContentDetailActivity;
import com.garraren.torydaily.activity.settings.SettingsActivity;
import com.garraren.torydaily.activity.stores.StoresActivity;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyProduct;
import com.garraren.torydaily.photofilter.ImageCaptureActivity;
import com.garraren.torydaily.share.SharingManager;
import com.garraren.torydaily.support.AlertManager;
import com.garraren.torydaily.support.ImageCache;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.ImageProvider;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.ContentCell;
import com.vellazo.torydaily.R;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * Registers itself as the click, list-item, scroll and model listener for its own views and
 * requests, so all UI events and search responses arrive on this one instance.
 */
public class SearchResultsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, ToryDailyModel.ToryDailyModelListener, AbsListView.OnScrollListener {

    /**
     * Tab ids compared against selectedCategory; only these two values are handled by
     * refreshCategory and onItemClick.
     */
    private final static int CATEGORY_CONTENT = 1;
    private final static int CATEGORY_PRODUCTS = 2;
    private EditText searchEditTxt;
    private TextView searchTermLblTxt;
    private TextView searchTermValueTxt;
    private ImageButton searchBtn;
    private Button contentBtn;
    private Button productsBtn;
    private ListView resultListView;
    private ViewGroup searchTermLayout, contentSelectorLayout;
    private TextView suggestionTextView;
    private int selectedCategory;
    /**
     * App-wide model taken from the Application; favorites and the data handed to the detail
     * screen go through it, while each search request uses a new ToryDailyModel instead.
     */
    private ToryDailyModel model;
    /**
     * Result lists for the two tabs; searchForQueryFinished replaces them on a new query and
     * appends to them when paging, and the adapter holds whichever one is selected.
     */
    private ArrayList<ToryDailyContent> listContents;
    private ArrayList<ToryDailyProduct> listProducts;
    /**
     * Last query that was sent; refreshUI shows the result area only while this is non-blank, and
     * paging and the detail screen reuse it.
     */
    private String searchText;
    private SearchResultsAdapter adapter;
    private SharingManager sharingManager;

    private ImageFetcher imageFetcher;

    // Infinite scrolling
    private int startIndex = 0;
    /**
     * True while the most recent response belongs to a new query rather than a further page; it
     * decides whether an empty response ends paging.
     */
    private boolean isNewSearch;
    /**
     * Set when a paging response comes back empty; onScroll asks for nothing more until a new
     * query clears it.
     */
    private boolean reachedEnd;
    /**
     * Tells searchForQueryFinished whether the incoming page is added to the lists or replaces
     * them.
     */
    private boolean shouldAppendToLists;
    /**
     * Guards against overlapping requests: set before each request and cleared when its response
     * is handled.
     */
    private boolean moreSearchInProgress;
    /**
     * Spelling suggestion from the last successful response, or null; shown only while the
     * selected tab has no rows.
     */
    private String suggestion;
    /**
     * Held so only one loading dialog is open at a time; searchForQueryFinished dismisses it and
     * sets it back to null.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindUIComponents, which looks up every view by id.
        this.setInternalContentView(R.layout.activity_search_results);
        model = ((ToryDailyApp) getApplication()).getModel();
        sharingManager = new SharingManager();

        searchText = null;
        selectedCategory = CATEGORY_CONTENT;
        bindUIComponents();
        performAdditionalCustomizations();
        // searchText is still null here, so this hides the term, tab and list areas until a query
        // is sent.
        refreshUI();


        listContents = new ArrayList<ToryDailyContent>();

        // Cache params
        ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(3, this.getApplicationContext());

        // Create image fetcher
        imageFetcher = new ImageFetcher(this, ContentCell.getThumbImageWidth(getApplicationContext()));
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(true);

        EasyTracker.getTracker().sendView("/search");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops pending image work and writes the cache out while the screen is hidden; onResume
        // lets work run again.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getView reads each post's favorite state from the model on every bind, so redrawing
        // picks up changes made while this screen was away.
        adapter.notifyDataSetChanged();
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the image cache opened in onCreate once the screen is gone.
        imageFetcher.closeCache();
    }

    private void bindUIComponents() {
        searchEditTxt = (EditText) findViewById(R.id.searchEditTxt);
        searchTermLblTxt = (TextView) findViewById(R.id.searchTermLblTxt);
        searchTermValueTxt = (TextView) findViewById(R.id.searchTermValueTxt);
        searchBtn = (ImageButton) findViewById(R.id.searchBtn);
        contentBtn = (Button) findViewById(R.id.contentBtn);
        productsBtn = (Button) findViewById(R.id.productsBtn);
        resultListView = (ListView) findViewById(R.id.resultListView);
        searchTermLayout = (ViewGroup) findViewById(R.id.searchTermLayout);
        contentSelectorLayout = (ViewGroup) findViewById(R.id.contentSelecterLayout);

        // Every click lands in this activity's onClick, which tells the views apart by identity.
        searchBtn.setOnClickListener(this);
        contentBtn.setOnClickListener(this);
        productsBtn.setOnClickListener(this);

        // One adapter serves both tabs; refreshCategory swaps its list instead of creating a new
        // adapter.
        adapter = new SearchResultsAdapter();
        resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(this);
        // Scroll events drive paging through onScroll.
        resultListView.setOnScrollListener(this);

        //Suggestion text view
        suggestionTextView = (TextView) findViewById(R.id.did_you_mean_text_view);
        suggestionTextView.setOnClickListener(this);
    }

    private void performAdditionalCustomizations() {
        // The label, term and both tab buttons share one bold typeface loaded through Utils.
        Typeface robotoBold = Utils.GetTypeface(getApplicationContext(), R.string.font_roboto_bold);

        searchTermLblTxt.setTypeface(robotoBold);
        searchTermValueTxt.setTypeface(robotoBold);
        contentBtn.setTypeface(robotoBold);
        productsBtn.setTypeface(robotoBold);
    }

    private void refreshUI() {
        // A blank or whitespace-only term hides the whole result area. For a term of boots the
        // value label reads "boots" with the quotes added by the format.
        if (searchText != null && !searchText.trim().equals("")) {
            searchTermLayout.setVisibility(View.VISIBLE);
            contentSelectorLayout.setVisibility(View.VISIBLE);
            resultListView.setVisibility(View.VISIBLE);
            searchTermValueTxt.setText(String.format("\"%s\"", searchText));
            // Re-points the adapter at the selected tab's list, needed because a new query
            // replaces the list objects.
            refreshCategory(selectedCategory);
        } else {
            searchTermLayout.setVisibility(View.GONE);
            contentSelectorLayout.setVisibility(View.GONE);
            resultListView.setVisibility(View.GONE);
        }

        // The suggestion shows only when one exists and the selected tab is empty, for example
        // posts 0 and products 5 show it on the posts tab but not on the products tab.
        if(Utils.IsNotNull(suggestion) && ((selectedCategory == CATEGORY_CONTENT && listContents.isEmpty())
                || selectedCategory == CATEGORY_PRODUCTS && listProducts.isEmpty())) {
            suggestionTextView.setText("Did you mean \"" + suggestion + "\"?" );
            suggestionTextView.setVisibility(View.VISIBLE);
        } else {
            suggestionTextView.setText("");
            suggestionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks one tab button selected, updates the suggestion's visibility for that tab, then gives
     * the adapter that tab's list and redraws. It does not set the suggestion text; refreshUI sets
     * it after each response.
     */
    private void refreshCategory(int category) {
        switch (category) {
            case CATEGORY_CONTENT: {
                contentBtn.setSelected(true);
                productsBtn.setSelected(false);
                if(Utils.IsNotNull(suggestion) && listContents.isEmpty())
                    suggestionTextView.setVisibility(View.VISIBLE);
                else
                    suggestionTextView.setVisibility(View.GONE);
                break;
            }
            case CATEGORY_PRODUCTS: {
                contentBtn.setSelected(false);
                productsBtn.setSelected(true);
                if(Utils.IsNotNull(suggestion) && listProducts.isEmpty())
                    suggestionTextView.setVisibility(View.VISIBLE);
                else
                    suggestionTextView.setVisibility(View.GONE);
                break;
            }
            default: {
                break;
            }
        }

        SearchResultsAdapter adapter = (SearchResultsAdapter) resultListView.getAdapter();
        // The adapter keeps a reference to the activity's list, so later appends to that same list
        // show up once notified.
        adapter.setList(selectedCategory == CATEGORY_CONTENT ? listContents : listProducts);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean shouldShowOptionsButton() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // BaseActivity gets the first chance at the item; only unhandled items reach the switch.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            switch (item.getItemId()) {
                case R.id.action_menu: {
                    Intent i = new Intent(getApplicationContext(), MenuActivity.class);
                    // Brings an already running instance of the target screen forward instead of
                    // stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    handled = true;
                    break;
                }
                case R.id.action_store: {
                    Intent i = new Intent(getApplicationContext(), StoresActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    handled = true;
                    break;
                }
                case R.id.action_settings: {
                    Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    handled = true;
                    break;
                }
                case R.id.action_search: {
                    // This screen already is search, so the search action just closes it and
                    // returns to the previous screen.
                    finish();
                    handled = true;
                    break;
                }
                case R.id.action_camera: {
                    Intent i = new Intent(getApplicationContext(), ImageCaptureActivity.class);
                    startActivity(i);
                    handled = true;
                    break;
                }
                default: {
                    // Unknown items report false so the system can try its own handling.
                    handled = false;
                }
            }
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == searchBtn) {
            final String searchText = searchEditTxt.getText().toString();
            // An empty or whitespace-only query shows the invalid-search alert and sends nothing.
            if (!searchText.trim().equals("")) {
                // The two diagnostic words skip the analytics event and the paging reset, then
                // still go to performSearch, which shows their dialogs.
                if (searchText.trim().toLowerCase().equals("apid") || searchText.trim().toLowerCase().equals("buildinfo")) {
                    //do nothing
                } else {
                    EasyTracker.getTracker().sendEvent("Search", "query", searchText, (long) -1);
                    // A new query starts from offset 0, clears the end-of-results mark and
                    // replaces the lists instead of appending.
                    startIndex = 0;
                    isNewSearch = true;
                    reachedEnd = false;
                    shouldAppendToLists = false;
                    suggestionTextView.setVisibility(View.GONE);
                }
                performSearch(searchText);
                //hides the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard from the search field's window so the results are not
                // covered.
                imm.hideSoftInputFromWindow(searchEditTxt.getWindowToken(), 0);
            } else
                AlertManager.showAlert(this, R.string.alert_title_invalid_search, R.string.alert_message_invalid_search);
        } else if (view == contentBtn) {
            selectedCategory = CATEGORY_CONTENT;
            // Switching tabs only rebinds the adapter to lists already loaded; no new request is
            // sent.
            refreshCategory(selectedCategory);
            if (sharingManager != null) {
                // Closes any open share popup, since it belongs to a row from the tab being left.
                sharingManager.hidePopUp();
            }
        } else if (view == productsBtn) {
            selectedCategory = CATEGORY_PRODUCTS;
            refreshCategory(selectedCategory);
            if (sharingManager != null) {
                sharingManager.hidePopUp();
            }
        } else if (view == suggestionTextView) {
            if(Utils.IsNotNull(suggestion)) {
                // A new query, like the search button's: paging starts again from the first result.
                isNewSearch = true;
                reachedEnd = false;
                shouldAppendToLists = false;
                searchEditTxt.setText(suggestion);
                performSearch(suggestion);
            }
        }
    }

    /**
     * Opens a mail chooser with an HTML body listing the push ID, device model, OS release, app
     * version and whether the asset properties mark the build as production.
     */
    private void sendMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // Get the push preferences.
        PushPreferences prefs = PushManager.shared().getPreferences();

        String messageBody = "<b>APID:</b> " + prefs.getPushId();
        String version = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version stays empty and the mail is still sent.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Default label, replaced only when the inProduction property equals TRUE in any letter
        // case.
        String apptype = " (Ad-hoc)";

        try {
            Properties pro = new Properties();

//go and pull that properties file, loading it in to the stream
            InputStream in = this.getAssets().open("airshipconfig.properties");

//go and apply that data to our Properties object
            pro.load(in);
            in.close();

            String p = pro.getProperty("inProduction");

            if (p.equalsIgnoreCase("TRUE"))
                apptype = " (Production)";

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        messageBody += "<br><b>Device:</b> " + Build.MODEL;
        messageBody += "<br><b>OS:</b> Android " + Build.VERSION.RELEASE;
        messageBody += "<br><b>App:</b> Tory Daily for Android " + version + apptype;


        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "APID");
        // Html.fromHtml turns the bold tags and line breaks into styled text for mail apps.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(messageBody));
        // The chooser lets the user pick which installed app sends the mail.
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Handles the two diagnostic words with dialogs; any other query is sent to a new model as a
     * request whose answer arrives in searchForQueryFinished.
     */
    private void performSearch(String searchText) {
        // Comparison is on the trimmed, lower-cased text with US rules, so " APID " also matches.
        if (searchText.trim().toLowerCase(Locale.US).equals("apid")) {

            // Get the push preferences.
            PushPreferences prefs = PushManager.shared().getPreferences();

            String lPushId = prefs.getPushId();

            // Without a push ID no dialog appears and nothing else happens.
            if (lPushId != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("APID")
                        .setMessage("The APID for this device is:" + lPushId)
                        .setCancelable(false)
                        .setPositiveButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })

                        .setNegativeButton("Email",
                                new DialogInterface.OnClickListener() {
                                    // The Email button builds and sends the same diagnostics as a
                                    // mail.
                                    public void onClick(DialogInterface dialog, int id) {
                                        sendMail();
                                    }
                                }
                        );

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        } else if (searchText.trim().toLowerCase(Locale.US).equals("buildinfo")) {

            // Stays empty if the package lookup throws; the message is still shown.
            String version = "";

            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                    e.printStackTrace();
                }
            
            String url = getResources().getString(R.string.base_url);
            boolean isProduction = false;
            try {
                Properties pro = new Properties();

                AssetManager assetManager = this.getAssets();

//go and pull that properties file, loading it in to the stream
                InputStream in = assetManager.open("airshipconfig.properties");

//go and apply that data to our Properties object
                pro.load(in);
                in.close();

                String p = pro.getProperty("inProduction");

                if (p.equalsIgnoreCase("TRUE"))
                    isProduction = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            String msg = "";

            // base_url decides production or staging server, and the inProduction property decides
            // production or ad-hoc build, giving four possible messages.
            if (url.equalsIgnoreCase("http://www.shop.example")) {
                if (isProduction)
                    msg = "This is version " + version + " of the production app and it points to production.";
                else
                    msg = "This is ad-hoc " + version + " and it points to production.";
            } else if (isProduction)
                msg = "This is version " + version + " of the production app and it points to staging.";
            else
                msg = "This is ad-hoc build " + version + " and it points to staging.";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Build Information")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert11 = builder.create();
            alert11.show();

        } else {
            // Keeps a single loading dialog; a later request while one is open reuses it.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", "Loading");
            }
            // Stored before the request so refreshUI shows this term and paging reuses it.
            this.searchText = searchText;
            ToryDailyModel model = new ToryDailyModel(this);
            // Paging waits for this first page (searchForQueryFinished clears the flag): refreshUI
            // lays the old list out again, and onScroll must not append the new query to it.
            moreSearchInProgress = true;
            model.searchWithQuery(this, searchText, startIndex, 0);
            // Runs before the response arrives, so the new term appears over the previous results
            // until the lists are replaced.
            refreshUI();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Post taps pass the whole post list and the tapped position, so the detail screen can
        // page through the results and load more with the same query.
        if (selectedCategory == CATEGORY_CONTENT) {
            String dataKey = "search";
            ArrayList<ToryDailyContent> contents = (ArrayList<ToryDailyContent>) ((SearchResultsAdapter) parent.getAdapter()).getList();
            // The list is parked in the app model under the key "search" and the detail screen is
            // told that key; only the key travels in the intent.
            model.setDataForKey(contents, dataKey);
            Intent intent = new Intent(getApplicationContext(), ContentDetailActivity.class);
            intent.putExtra(ContentDetailActivity.EXTRA_POSTS_DATA_KEY, dataKey);
            intent.putExtra(ContentDetailActivity.EXTRA_START_INDEX, position);
            intent.putExtra(ContentDetailActivity.EXTRA_LOADING_TYPE, ContentDetailActivity.LOADING_TYPE_SEARCH);
            intent.putExtra(ContentDetailActivity.EXTRA_QUERY, searchText);
            startActivity(intent);
        } else if (selectedCategory == CATEGORY_PRODUCTS) {

            // Rows are read from the adapter's list, since getItem returns null.
            ToryDailyEntity entity = ((SearchResultsAdapter) parent.getAdapter()).getList().get(position);

            // Only products open the shop screen, at the product's store URL.
            if (entity instanceof ToryDailyProduct) {
                ToryDailyProduct product = (ToryDailyProduct) entity;
                Intent intent = new Intent(getApplicationContext(), ShopActivity.class);
                intent.putExtra(ShopActivity.EXTRA_SHOP_URL, product.storeURL);
                startActivity(intent);
            }
        }
    }

    /**
     * Only searchForQueryFinished acts in this screen; this and the other load callbacks below do
     * nothing.
     */
    @Override
    public void loadContentListChronologicalFinished(ToryDailyModel model,
                                                     int resultCode, ToryDailyContent[] contents) {

    }

    @Override
    public void loadContentListChronologicalForCategoryFinished(ToryDailyModel model,
                                                                ToryDailyContent[] contentList, int resultCode) {

    }

    @Override
    public void loadStoresFinished(ToryDailyModel model, int resultCode) {

    }

    @Override
    public void loadContentListForMonthFinished(ToryDailyModel model,
                                                ToryDailyEntity[] entities, int resultCode) {

    }

    @Override
    public void searchForQueryFinished(ToryDailyModel model, ToryDailyContent[] contents, ToryDailyProduct[] products, String suggestion,  int resultCode) {
        // On any other result code, the lists stay as they were and the progress dialog is
        // closed; a failed page lets the next scroll ask for it again.
        if (resultCode == ResultCodes.SUCCESS) {
            // A paging response with both arrays empty ends paging for both tabs, and returns
            // before the lists, suggestion and progress dialog are touched. A new search
            // (isNewSearch true) always falls through, even with empty results.
            if((products.length == 0 && contents.length == 0) && !isNewSearch){
                reachedEnd = true;
                shouldAppendToLists = false;
                moreSearchInProgress = false;
                return;
            }
            // Appending adds to the same list objects the adapter holds, for example 20 posts plus
            // a page of 10 gives 30. Replacing makes new lists, which refreshUI then hands to the
            // adapter.
            if (shouldAppendToLists) {
                listContents.addAll(Arrays.asList(contents));
                listProducts.addAll(Arrays.asList(products));
            } else{
                listContents = new ArrayList<ToryDailyContent>(Arrays.asList(contents));
                listProducts = new ArrayList<ToryDailyProduct>(Arrays.asList(products));
            }
            // Keeps the suggestion only when Utils judges it present; otherwise clears it so an
            // old one is not shown for the new results.
            this.suggestion = Utils.IsNotNull(suggestion) ? suggestion : null;
            refreshUI();
            // Cleared after each handled page so the next response replaces the lists unless
            // onScroll sets it again.
            shouldAppendToLists = false;
            moreSearchInProgress = false;
        } else if (!isNewSearch) {
            moreSearchInProgress = false;
        }

        // Closes the loading dialog for success, failure and new-query results alike; the early
        // return for an empty page skips this.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void loadMetadataFinished(ToryDailyModel model, int resultCode) {

    }

    @Override
    public void loadFavoritesFinished(ToryDailyModel model,
                                      ToryDailyEntity[] favorites, int resultCode) {

    }

    @Override
    public void loadContentForIdFinished(ToryDailyModel model,
                                         ToryDailyEntity content, int resultCode) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requests the next page when the last row is visible or one row away. For example, first
        // 10 + visible 8 + 1 = 19 >= total 19 triggers. moreSearchInProgress blocks repeat
        // requests until the response arrives, and reachedEnd stops paging until the next
        // search (button or suggestion) resets it.
        if (absListView == resultListView && firstVisibleItem + visibleItemCount + 1 >= totalItemCount && totalItemCount > 0
                && !moreSearchInProgress && !reachedEnd) {
            // Marks the coming response as a page, so an empty answer sets reachedEnd instead of
            // clearing the lists.
            isNewSearch = false;
            moreSearchInProgress = true;
            ToryDailyModel model = new ToryDailyModel(this);
            // Makes searchForQueryFinished add the page to the existing lists.
            shouldAppendToLists = true;
            // The server pages both lists from one offset, and a list that ran out stays shorter,
            // so the offset is the longer list's size, whichever tab is selected.
            model.searchWithQuery(this, searchText, Math.max(listContents.size(), listProducts.size()), 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

    /**
     * Adapter behind the result list; it shows whichever tab's list it is given and draws posts
     * and products with the same cell type, hiding the parts products lack.
     */
    private class SearchResultsAdapter extends BaseAdapter {

        /**
         * Holds either posts or products; the wildcard lets one adapter take both list types.
         */
        private ArrayList<? extends ToryDailyEntity> list;
        /**
         * One listener shared by all cells; each callback finds its row through the cell's index.
         */
        private ContentCell.ContentCellListner cellListner;

        public SearchResultsAdapter() {
            list = new ArrayList<ToryDailyEntity>();
            cellListner = new ContentCell.ContentCellListner() {
                @Override
                public void shareBtnClicked(ContentCell cell) {
                    ToryDailyEntity entity = list.get(cell.index);
                    if (entity instanceof ToryDailyContent) {
                        ToryDailyContent content = (ToryDailyContent) entity;
                        // Closes any open share popup before opening one for this post.
                        sharingManager.hidePopUp();
                        sharingManager.shareContent(content, SearchResultsActivity.this, findViewById(R.id.baseLayout), false);
                    }
                }

                @Override
                public void removeBtnClicked(ContentCell cell) {

                }

                @Override
                public void favoriteBtnClicked(ContentCell cell) {
                    ToryDailyEntity entity = list.get(cell.index);
                    if (entity instanceof ToryDailyContent) {
                        ToryDailyContent content = (ToryDailyContent) entity;
                        // Flips the stored favorite flag in the app model and sets the cell to the
                        // new state without a full redraw.
                        boolean favorite = model.isFavorite(content.postId);
                        model.makeFavorite(content.postId, !favorite);
                        cell.setFavorite(favorite ? false : true);
                    }
                }
            };
        }

        public ArrayList<? extends ToryDailyEntity> getList() {
            return list;
        }

        public void setList(ArrayList<? extends ToryDailyEntity> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows.
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are reused while scrolling, so every field below is set on each call to clear
            // what a previous row left behind.
            if (convertView == null) {
                convertView = new ContentCell(getApplicationContext(), ContentCell.CONTENT_TYPE_SEARCH_RESULTS);
            }

            ContentCell cell = (ContentCell) convertView;
            ToryDailyEntity entity = list.get(position);
            cell.setListner(cellListner);
            // The listener callbacks use this index to find the row's entity in the adapter's
            // list.
            cell.index = position;

            if (entity instanceof ToryDailyContent) {
                ToryDailyContent post = (ToryDailyContent) entity;
                cell.setTitle(post.title);
                cell.setFavorite(model.isFavorite(post.postId));

                // The share button shows only when the post has a sharing URL.
                if (Utils.IsNotNull(post.sharingURL)) {
                    cell.getShareBtn().setVisibility(View.VISIBLE);
                } else {
                    cell.getShareBtn().setVisibility(View.GONE);
                }

                cell.getFavoriteBtn().setVisibility(View.VISIBLE);
                cell.getDateText().setVisibility(View.VISIBLE);
                // Reformats the post's date from the year-month-day pattern to a weekday,
                // month-name form and upper-cases it with US rules.
                cell.setDate(Utils.ConvertDateToFormat("yyyy-MM-dd",
                        "EEE, MMMM d, yyyy", post.date)
                        .toUpperCase(Locale.US));
                // Thumbnails load through the fetcher, which uses the cache set up in onCreate.
                imageFetcher.loadImage(post.thumbnailURL, (ImageView) cell.findViewById(R.id.imageView));
            } else if (entity instanceof ToryDailyProduct) {
                ToryDailyProduct product = (ToryDailyProduct) entity;
                cell.setTitle(product.title);
                imageFetcher.loadImage(product.thumbnailURL, (ImageView) cell.findViewById(R.id.imageView));
                // Products have no date or favorite, so those views are hidden; share shows only
                // when a sharing URL is set.
                cell.getDateText().setVisibility(View.GONE);
                cell.getFavoriteBtn().setVisibility(View.GONE);
                cell.getShareBtn().setVisibility(product.sharingURL != null ? View.VISIBLE : View.GONE);
            }

            return convertView;

        }
    }
}

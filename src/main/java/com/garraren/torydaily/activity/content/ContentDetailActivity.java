/*
 * Pages horizontally through a list of posts that the model stores under a key from the intent,
 * starting at a given index. ContentAdapter picks a fragment by each post's template. A post with
 * a missing or unknown template shows a LoadingFragment while its details are fetched; the result
 * is merged into the same post object and the pager is refreshed. On each page change,
 * PageChangeListner updates the current index and the favorite and share menu items, broadcasts
 * the selection and logs a view. Near the end of the list it fetches more posts, chronologically,
 * by category or by search, and appends them in place. The destroyed flag stops late callbacks
 * from changing the list after the activity is gone.
 */
package com.garraren.torydaily.activity.content;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.fragment.AudioFragment;
import com.garraren.torydaily.fragment.ContentFragment;
import com.garraren.torydaily.fragment.LoadingFragment;
import com.garraren.torydaily.fragment.SingleImageFragment;
import com.garraren.torydaily.fragment.VideoFragment;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyModelListenerAdapter;
import com.garraren.torydaily.model.ToryDailyProduct;
import com.garraren.torydaily.share.SharingManager;
import com.garraren.torydaily.support.ImageCache;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.ImageProvider;
import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentDetailActivity extends BaseActivity {

    /**
     * Broadcast sent, with the current index, when back is pressed or the activity is destroyed
     * while in full-screen mode.
     */
    public static final String STOP_FULLSCREEN_BROADCAST = "com.example.newsapp.stop_fullscreen_broadcast";

    /**
     * Broadcast sent on every page selection, with the new index under INTENT_FILTER_EXTRA_INDEX.
     */
    public static final String INTENT_FILTER_PAGE_SELECTED = "com.example.newsapp.onpageselected";
    public static final String INTENT_FILTER_EXTRA_INDEX = "index";

    /**
     * Key for looking up the posts list in the model. The list returned for it is appended to in
     * place as more posts load.
     */
    public static final String EXTRA_POSTS_DATA_KEY = "posts_data_key";
    public static final String EXTRA_START_INDEX = "start_index";
    public static final String EXTRA_LOADING_TYPE = "loading_type"; // one of the LOADING_TYPE_ constants
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_CATEGORY = "category";

    /**
     * LOADING_TYPE_NONE turns off fetching more posts. CHRONOLOGICAL uses EXTRA_CATEGORY when
     * present, and SEARCH needs EXTRA_QUERY.
     */
    public static final int LOADING_TYPE_NONE = 1;
    public static final int LOADING_TYPE_CHRONOLOGICAL = 2;
    public static final int LOADING_TYPE_SEARCH = 3;

    /**
     * Threshold for loading more: a fetch starts when fewer than this many posts remain from the
     * selected page to the end, counting that page.
     */
    private static final int LOAD_MORE_CONTNT_OFFSET = 5;

    private ImageFetcher imageFetcher;
    /**
     * Index of the visible page; the menu updates, favorite toggling, sharing and the full-screen
     * broadcasts all read it.
     */
    private int currentContentIndex;
    private ToryDailyModel model;
    private ViewPager viewPager;
    private SharingManager sharingManager;
    /**
     * The share UI currently open, kept so it can be dismissed on page change or destroy.
     */
    private SharingManager.SharingTask sharingTask;

    private ArrayList<ToryDailyContent> posts;
    private ContentAdapter contentAdapter;

    private int loadingType;
    private String query;
    private String category;

    private Menu optionsMenu;

    /**
     * Allows only one load-more request at a time; it is set before a request and cleared in its
     * callback.
     */
    private boolean dataLoadInProgress;

    private boolean destroyed; // set once destroyed so async callbacks are ignored

    /**
     * Set once a load-more request returns zero posts; after that no further requests are made.
     */
    private boolean allContentsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.destroyed = false;
        this.allContentsLoaded = false;
        this.model = ((ToryDailyApp) getApplication()).getModel();
        this.sharingManager = new SharingManager();

        ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(2, this.getApplicationContext());

        // One fetcher, sized to the content image width, is handed to every content fragment
        // through setImageFetcher.
        this.imageFetcher = new ImageFetcher(this, ContentFragment.getContentImageWidth(getApplicationContext()));
        imageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(true);

        Intent intent = this.getIntent();

        String dataKey = intent.getStringExtra(EXTRA_POSTS_DATA_KEY);

        // When the model has no list for this key, posts stays null, no pager or adapter is set
        // up and the favorite and share items do nothing.
        this.posts = this.model.getDataForKey(dataKey);

        // The start index defaults to 0; the loading type defaults to LOADING_TYPE_NONE, which
        // turns off loading more.
        this.currentContentIndex = intent.getIntExtra(EXTRA_START_INDEX, 0);

        this.loadingType = intent.getIntExtra(EXTRA_LOADING_TYPE, LOADING_TYPE_NONE);

        this.query = intent.getStringExtra(EXTRA_QUERY);

        this.category = intent.getStringExtra(EXTRA_CATEGORY);

        this.setInternalContentView(R.layout.activity_content_detail);

        // Pager, adapter and listener are wired up only when the model returned a list.
        if (this.posts != null) {

            // The adapter receives the same list object as this.posts, so later appends show up
            // after notifyDataSetChanged.
            this.contentAdapter = new ContentAdapter(this.getSupportFragmentManager(), this.posts);
            this.viewPager = (ViewPager) this.findViewById(R.id.viewPager);
            this.viewPager.setAdapter(this.contentAdapter);
            this.viewPager.setOnPageChangeListener(new PageChangeListner());
            this.viewPager.setCurrentItem(this.currentContentIndex);
            // Keeps up to five pages on each side of the current one alive, so nearby posts do not
            // rebuild while swiping.
            this.viewPager.setOffscreenPageLimit(5);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // While paused, pending image work is told to stop early and the cache is flushed;
        // onResume switches early exit off again.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    protected void onResume() {

        super.onResume();

        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        imageFetcher.closeCache();

        if (this.sharingTask != null) {

            this.sharingTask.dismiss();
        }

        // If the activity dies while in full-screen mode, the stop-full-screen broadcast is still
        // sent with the last index.
        if (this.isInFullScreenMode()) {

            Intent intent = new Intent(STOP_FULLSCREEN_BROADCAST);
            intent.putExtra(INTENT_FILTER_EXTRA_INDEX, this.currentContentIndex);

            this.sendBroadcast(intent);
        }

        // Set last; every async callback checks it before touching the list or adapter.
        this.destroyed = true;
    }

    @Override
    protected boolean shouldShowOptionsButton() {

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        this.optionsMenu = menu;

        this.getMenuInflater().inflate(R.menu.content, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The favorite and share items are refreshed each time the menu is prepared, matching the
        // current post.
        this.updateFavoriteMenuItem();

        this.updateShareMenuItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean didHandle = super.onOptionsItemSelected(item);

        ToryDailyContent post;

        // With no posts list, both items fall through unhandled.
        if (!didHandle && (this.posts != null)) {

            switch (item.getItemId()) {

                case R.id.action_favorite: {

                    this.toggleFavorite();
                }
                    break;

                case R.id.action_share: {

                    // A new share UI starts only when none is open, so repeated taps do not stack
                    // them.
                    if ((this.sharingTask == null) || ((this.sharingTask != null) && !this.sharingTask.isShowing())) {

                        post = this.posts.get(this.currentContentIndex);

                        this.sharingTask = this.sharingManager.shareContent(post, this, this.findViewById(R.id.baseLayout), true);
                    }
                }
                    break;
            }
        }

        return didHandle;
    }

    private void updateFavoriteMenuItem() {

        if (this.optionsMenu != null) {

            MenuItem favItem = this.optionsMenu.findItem(R.id.action_favorite);

            if (this.posts != null) {

                ToryDailyContent post = this.posts.get(this.currentContentIndex);

                // Favorite state lives in the model, keyed by postId. The highlighted icon and
                // "unfavorite" title show that the post is already a favorite.
                if (this.model.isFavorite(post.postId)) {

                    favItem.setIcon(R.drawable.icon_content_action_bar_favorite_highlighted);
                    favItem.setTitle(R.string.action_content_action_bar_unfavorite);

                } else {

                    favItem.setIcon(R.drawable.icon_content_action_bar_favorites);
                    favItem.setTitle(R.string.action_content_action_bar_favorite);
                }
            }
        }
    }

    private void updateShareMenuItem() {

        if (this.optionsMenu != null) {

            MenuItem shareItem = this.optionsMenu.findItem(R.id.action_share);

            if (this.posts != null) {

                ToryDailyContent post = this.posts.get(this.currentContentIndex);

                // The share item is shown and enabled only when the post has a sharing URL.
                if (Utils.IsNotNull(post.sharingURL)) {

                    shareItem.setVisible(true);
                    shareItem.setEnabled(true);

                } else {

                    shareItem.setVisible(false);
                    shareItem.setEnabled(false);
                }
            }
        }
    }

    private void toggleFavorite() {

        ToryDailyContent post = this.posts.get(this.currentContentIndex);

        // Writes the opposite of the current state back to the model, then redraws the icon to
        // match.
        this.model.makeFavorite(post.postId, !this.model.isFavorite(post.postId));

        this.updateFavoriteMenuItem();
    }

    @Override
    public void onBackPressed() {

        // While in full-screen mode, back only broadcasts the request to leave it; the screen
        // finishes only when not in full-screen mode.
        if (this.isInFullScreenMode()) {

            Intent intent = new Intent(STOP_FULLSCREEN_BROADCAST);
            intent.putExtra(INTENT_FILTER_EXTRA_INDEX, this.currentContentIndex);

            this.sendBroadcast(intent);

        } else {

            this.finish();
        }
    }

    /** content viewpager adapter */
    public class ContentAdapter extends FragmentStatePagerAdapter {

        /**
         * Same list object as the activity's posts, so appends from load-more requests are seen
         * here.
         */
        ArrayList<ToryDailyContent> posts;
        /**
         * Positions whose detail fetch is in flight, so repeated getItem calls for a position send
         * only one request.
         */
        ArrayList<Integer> loading;

        public ContentAdapter(FragmentManager fm, ArrayList<ToryDailyContent> posts) {

            super(fm);

            this.posts = posts;
            loading = new ArrayList<Integer>();
        }

        @Override
        public int getCount() {

            return this.posts.size();
        }

        @Override
        public Fragment getItem(final int position) {

            Fragment fragment = null;
            ToryDailyContent post = this.posts.get(position);

            // Three image templates share SingleImageFragment, "playlist" gets AudioFragment and
            // "video" gets VideoFragment, all matched ignoring case.
            if (post.template != null) {

                if (post.template.equalsIgnoreCase("stacked-single-image") || post.template.equalsIgnoreCase("two-column-single-image")
                        || post.template.equalsIgnoreCase("photo-collage")) {

                    fragment = new SingleImageFragment();

                } else if (post.template.equalsIgnoreCase("playlist")) {

                    fragment = new AudioFragment();

                } else if (post.template.equalsIgnoreCase("video")) {

                    fragment = new VideoFragment();
                }
            }

            // A null or unrecognised template means the post's details are not loaded yet: show a
            // placeholder and fetch the post by id.
            if (fragment == null) {

                fragment = new LoadingFragment();

                if (!loading.contains(position)) {

                    loading.add(position);
                    model.loadContentWithId(new ToryDailyModelListenerAdapter() {

                        @Override
                        public void loadContentForIdFinished(ToryDailyModel model, ToryDailyEntity migrateFrom, int resultCode) {

                            if (!destroyed && (resultCode == ResultCodes.SUCCESS)) {

                                ToryDailyContent dest = ContentAdapter.this.posts.get(position);
                                // Non-null fields are merged into the existing post object, so the
                                // list keeps its identity. notifyDataSetChanged then drops the
                                // LoadingFragment through getItemPosition, and getItem runs again
                                // with the template now filled.
                                dest.copyNonNullValuesFrom((ToryDailyContent) migrateFrom);

                                ContentAdapter.this.notifyDataSetChanged();
                            }

                            // The position is cleared whatever the result, so a failed fetch is
                            // retried the next time the page is built. The cast selects
                            // remove(Object) rather than remove(int index).
                            loading.remove((Object) position);
                        }
                    }, post.postId);
                }
            }

            // Any fragment that is a ContentFragment gets the shared fetcher, its post and its
            // page index.
            if (fragment instanceof ContentFragment) {

                ContentFragment f = (ContentFragment) fragment;

                f.setImageFetcher(imageFetcher);
                f.setContent(post);
                f.setIndex(position);
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager rebuild placeholder pages on notifyDataSetChanged;
            // other pages keep their position.
            if (object instanceof LoadingFragment) {

                return POSITION_NONE;

            } else {

                return super.getItemPosition(object);
            }
        }
    }

    /** page change listner */
    private class PageChangeListner implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Updated first, because the menu updates and the later steps read
            // currentContentIndex.
            currentContentIndex = position;

            updateFavoriteMenuItem();
            updateShareMenuItem();

            Intent intent = new Intent();
            intent.setAction(INTENT_FILTER_PAGE_SELECTED);
            intent.putExtra(INTENT_FILTER_EXTRA_INDEX, position);

            sendBroadcast(intent);

            if (sharingTask != null) {

                // Closes any open share UI, which belongs to the previous post.
                sharingTask.dismiss();
            }

            // Logs a screen view named "/content/" plus the post id.
            EasyTracker.getTracker().sendView("/content/" + posts.get(position).postId);

            // load more posts when nearing the end of the list
            if ((loadingType != LOADING_TYPE_NONE) && (posts != null) && (posts.size() > 0) && !allContentsLoaded && !dataLoadInProgress
                    && ((posts.size() - position) < LOAD_MORE_CONTNT_OFFSET)) {

                // The last post's id is the point the next batch continues from. With 20 posts,
                // selecting position 16 leaves 4 (< 5) and starts a fetch, while position 15
                // leaves 5 and does not.
                String nextId = posts.get(posts.size() - 1).postId;

                if (loadingType == LOADING_TYPE_CHRONOLOGICAL) {

                    dataLoadInProgress = true;

                    // With a category, posts come from that category's chronological list; without
                    // one, from the general chronological feed.
                    if (category != null) {

                        model.loadContentListChronogicalForCategory(new ToryDailyModelListenerAdapter() {

                                    @Override
                                    public void loadContentListChronologicalForCategoryFinished(ToryDailyModel model, ToryDailyContent[] posts, int resultCode) {

                                        if (!destroyed && (resultCode == ResultCodes.SUCCESS)) {

                                            if (posts.length > 0) {

                                                // The new posts are appended to the list shared with
                                                // the adapter, then the pager is told to refresh.
                                                ContentDetailActivity.this.posts.addAll(Arrays.asList(posts));
                                                contentAdapter.notifyDataSetChanged();
                                            }

                                            // An empty successful batch marks the end, so no
                                            // further requests are made.
                                            allContentsLoaded = (posts.length == 0);
                                        }

                                        // Cleared even on failure or after destroy, so a later
                                        // page change can try again.
                                        dataLoadInProgress = false;
                                    }
                                }, 0, nextId, category, false);

                    } else {

                        // load posts from server (chronological)
                        model.loadNextContentsChronological(nextId,
                                new ToryDailyModelListenerAdapter() {

                                    @Override
                                    public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode,
                                            ToryDailyContent[] posts) {

                                        if (!destroyed && (resultCode == ResultCodes.SUCCESS)) {

                                            if (posts.length > 0) {

                                                ContentDetailActivity.this.posts.addAll(Arrays.asList(posts));
                                                contentAdapter.notifyDataSetChanged();
                                            }

                                            allContentsLoaded = (posts.length == 0);

                                            dataLoadInProgress = false;
                                        }

                                        dataLoadInProgress = false;
                                    }
                                });
                    }

                } else if (loadingType == LOADING_TYPE_SEARCH) {

                    // Without a query nothing is requested and the in-progress flag stays clear.
                    if (query != null) {

                        dataLoadInProgress = true;

                        model.searchWithQuery(new ToryDailyModelListenerAdapter() {

                            @Override
                            public void searchForQueryFinished(ToryDailyModel model, ToryDailyContent[] posts, ToryDailyProduct[] products,
                                    String didYouMeanQuery, int resultCode) {

                                if (!destroyed && (resultCode == ResultCodes.SUCCESS)) {

                                    if (posts.length > 0) {

                                        ContentDetailActivity.this.posts.addAll(Arrays.asList(posts));
                                        contentAdapter.notifyDataSetChanged();
                                    }

                                    allContentsLoaded = (posts.length == 0);
                                }

                                dataLoadInProgress = false;
                            }
                        }, query, ContentDetailActivity.this.posts.size(), 0);
                    }
                }
            }
        }
    }
}

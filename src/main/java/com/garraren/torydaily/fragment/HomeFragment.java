/*
 * Shows content as horizontally paged cards. An initial chronological load comes from the model,
 * and pages are then read through a cursor over the local content table. onCreateView starts the
 * load; its callback opens a cursor, wraps it in HomeContentAdapter and reports the result code to
 * the listener. When the user nears the last page, onPageSelected asks the model for items after
 * the last cursor row and swaps in a fresh cursor. The cursor field is shared by both callbacks
 * and onDestroy, and each of them closes the previous cursor. nextContentLoading keeps only one
 * follow-up fetch running at a time.
 */
package com.garraren.torydaily.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.database.ContentTableManager;
import com.garraren.torydaily.download.ResultCodes;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyModelListenerAdapter;
import com.garraren.torydaily.support.ImageCache;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.ImageProvider;
import com.garraren.torydaily.view.HomeContentPage;
import com.garraren.torydaily.view.PagerContainer;
import com.vellazo.torydaily.R;

import java.util.Locale;

public class HomeFragment extends Fragment implements HomeContentPage.HomeContentPageListner,
        ViewPager.OnPageChangeListener {
    /**
     * More content is fetched once fewer than 7 pages remain, counting the selected one. For
     * example, with 20 pages, selecting position 14 leaves 6 (itself and 5 after it), which
     * triggers a fetch.
     */
    private static final int TRIGGER_NEXT_CONTENT_FETCH_OFFSET = 7;

    private ViewPager pager;
    private ImageFetcher imageFetcher;
    private ToryDailyModel model;
    private ContentTableManager.ContentCursor cursor;
    private LinearLayout progressLayout;
    private PagerContainer mContainer;
    private HomeFragmentListner listner;
    /**
     * Set just before a follow-up request is made and cleared in its callback whatever the result.
     */
    private boolean nextContentLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Page images are fetched at the longer screen side, which is the same value in portrait
        // and landscape.
        int maxSize = Math.max(width, height);

        ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(1, getActivity().getApplicationContext());

        model = ((ToryDailyApp) getActivity().getApplication()).getModel();

        imageFetcher = new ImageFetcher(getActivity(), maxSize);
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        mContainer = (PagerContainer) v.findViewById(R.id.pager_container);
        mContainer.setOnPageChangeListner(this);
        progressLayout = (LinearLayout) v.findViewById(R.id.progressLayout);

        pager = mContainer.getViewPager();
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Five pages on each side of the current one stay alive. With clipping off and a page
        // margin, neighbouring pages can draw outside the pager's bounds.
        pager.setOffscreenPageLimit(5);
        pager.setPageMargin(15);
        pager.setClipChildren(false);

        progressLayout.setVisibility(View.VISIBLE);

        model.loadContentListChronological(new ToryDailyModelListenerAdapter() {

            @Override
            public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode,
                    ToryDailyContent[] content) {
                // The callback may arrive after the fragment has left its activity; in that case
                // nothing is touched.
                if (HomeFragment.this.getActivity() != null) {
                    ContentTableManager contentMgr = new ContentTableManager(HomeFragment.this.getActivity().getApplicationContext());
                    // Pages are read from the local content table rather than from the array
                    // passed to the callback. A cursor from an earlier view of this fragment is
                    // closed first.
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = contentMgr.getCurserOverToryDailyContent();

                    HomeContentAdapter adapter = new HomeContentAdapter(cursor);
                    pager.setAdapter(adapter);
                    progressLayout.setVisibility(View.GONE);

                    if (listner != null) {
                        // The listener gets the model's result code even though the pages come
                        // from the table.
                        listner.contentLoaded(HomeFragment.this, resultCode);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Image tasks stop early and the cache is flushed while paused; onResume clears the flag.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy() {
        // The current cursor is closed before the fragment is torn down.
        if (cursor != null) {
            cursor.close();
        }

        imageFetcher.closeCache();
        super.onDestroy();
    }

    public class HomeContentAdapter extends PagerAdapter {
        /**
         * This is the same cursor object as the fragment's field, and setCursor replaces it after
         * a follow-up load.
         */
        private ContentTableManager.ContentCursor cursor;

        public HomeContentAdapter(ContentTableManager.ContentCursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getCount() {
            return (cursor == null) ? 0 : cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page view is also its own key, because instantiateItem returns the page it
            // added.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The shared cursor is moved to the page's row and read straight away, so each page
            // copies its own item before the cursor moves again.
            cursor.moveToPosition(position);
            ToryDailyContent content = cursor.getToryDailyContent();

            HomeContentPage page = new HomeContentPage(HomeFragment.this.getActivity());
            page.index = position;
            page.setTitle(content.title);
            page.setCategory(content.category.toUpperCase(Locale.US));
            page.setImageUrl(imageFetcher, content.thumbnailURL);
            page.setListner(HomeFragment.this);
            // The page is added to the container before it is returned, and destroyItem removes
            // the same view.
            container.addView(page);

            return page;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        public String getLastItemId() {
            // This needs at least one row. onPageSelected only calls it once a page is selected,
            // so the cursor has rows then.
            cursor.moveToLast();
            ToryDailyContent content = cursor.getToryDailyContent();
            return content.postId;
        }

        public void setCursor(ContentTableManager.ContentCursor cursor) {
            this.cursor = cursor;
            // The pager reads getCount again. Pages already created stay in place, because
            // PagerAdapter's default getItemPosition keeps them unchanged.
            this.notifyDataSetChanged();
        }

    }

    public HomeFragmentListner getListner() {
        return listner;
    }

    public void setListner(HomeFragmentListner listner) {
        this.listner = listner;
    }

    @Override
    public void imageClicked(HomeContentPage page) {
        if (listner != null) {
            // page.index is the cursor position the page was built from.
            listner.contentClicked(this, page.index);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // With 20 pages, position 13 leaves 7, which is not below the offset, so no fetch starts
        // yet.
        if (pager.getAdapter().getCount() - position < TRIGGER_NEXT_CONTENT_FETCH_OFFSET) {
            if (!nextContentLoading) {
                final HomeContentAdapter adapter = (HomeContentAdapter) pager.getAdapter();

                nextContentLoading = true;

                model.loadNextContentsChronological(adapter.getLastItemId(), new ToryDailyModelListenerAdapter() {

                    @Override
                    public void loadContentListChronologicalFinished(ToryDailyModel model, int resultCode,
                            ToryDailyContent[] contentList) {

                        // The cursor is swapped only on success, and the adapter captured when the
                        // request started receives it.
                        if (resultCode == ResultCodes.SUCCESS && HomeFragment.this.getActivity() != null) {
                            ContentTableManager contentMgr = new ContentTableManager(HomeFragment.this.getActivity().getApplicationContext());

                            if (cursor != null) {
                                cursor.close();
                            }

                            cursor = contentMgr.getCurserOverToryDailyContent();
                            adapter.setCursor(cursor);
                        }

                        // Cleared on every result, so a failed fetch can be retried on the next
                        // page selection.
                        nextContentLoading = false;
                    }
                });
            }
        }
    }

    public interface HomeFragmentListner {
        public void contentClicked(HomeFragment source, int position);

        public void contentLoaded(HomeFragment source, int resultCode);
    }
}

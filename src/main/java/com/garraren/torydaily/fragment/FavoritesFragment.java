/*
 * Shows the user's saved favorites as a list and reloads them from the shared model each time the
 * fragment resumes. loadFavorites shows the progress layout and asks the model for favorites. Its
 * callback builds a new FavoritesAdapter, attaches it to the list and calls refreshView, which
 * updates the title count and switches between the list and the empty view. Each row is a
 * ContentCell whose listener finds its item by the cell's stored index to share it or remove it.
 * Row clicks go to the registered FavoritesFragmentListner together with the adapter's list. The
 * image fetcher is created in onCreate, then paused, resumed, flushed and closed as the lifecycle
 * moves on.
 */
package com.garraren.torydaily.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.model.ToryDailyEntity;
import com.garraren.torydaily.model.ToryDailyModel;
import com.garraren.torydaily.model.ToryDailyModelListenerAdapter;
import com.garraren.torydaily.share.SharingManager;
import com.garraren.torydaily.support.ImageCache;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.ImageProvider;
import com.garraren.torydaily.support.Utils;
import com.garraren.torydaily.view.ContentCell;
import com.vellazo.torydaily.R;

import java.util.ArrayList;
import java.util.Locale;

public class FavoritesFragment extends Fragment implements AdapterView.OnItemClickListener {

    private TextView titleTxtView;
    private TextView emptyView;
    private ListView favoritesListView;
    private ViewGroup progressLayout;
    private ToryDailyModel model;
    private ImageFetcher imageFetcher;
    private SharingManager sharingManager;
    private FavoritesFragmentListner listner;

    private FavoritesAdapter adapter;

    /***** LIFE CYCLE (CREATING) ****/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model is the single instance held by the application object, so favorites removed
        // here are removed for every screen that reads it.
        model = ((ToryDailyApp) getActivity().getApplication()).getModel();

        sharingManager = new SharingManager();

        ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(3, getActivity().getApplicationContext());
        // The fetcher is sized to the thumbnail width that ContentCell reports for this context.
        imageFetcher = new ImageFetcher(getActivity(), ContentCell.getThumbImageWidth(getActivity().getApplicationContext()));
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        titleTxtView = (TextView) v.findViewById(R.id.titleTxtView);
        titleTxtView.setTypeface(Utils.GetTypeface(getActivity(), R.string.font_roboto_bold));
        emptyView = (TextView) v.findViewById(R.id.emptyView);
        emptyView.setTypeface(Utils.GetTypeface(getActivity(), R.string.font_roboto_regular));
        favoritesListView = (ListView) v.findViewById(R.id.favoritesItemList);
        favoritesListView.setOnItemClickListener(this);
        progressLayout = (ViewGroup) v.findViewById(R.id.progressLayout);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending image tasks are told to stop early and the cache is flushed while the fragment
        // is hidden; onResume clears the flag so loading can run again.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favorites are reloaded on every resume, so changes made on other screens show when the
        // user comes back; each reload replaces the adapter.
        loadFavorites();
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        imageFetcher.closeCache();
    }

    public void hideWebDialog() {
        // sharingManager is only set in onCreate, so a call made before that does nothing.
        if (sharingManager != null) {
            sharingManager.hidePopUp();
        }
    }

    /***** PRIVATE HELPERS ****/
    private class FavoritesAdapter extends BaseAdapter {

        /**
         * Holds this adapter's own copy of the loaded favorites; a cell's index is a position in
         * this list.
         */
        private ArrayList<ToryDailyContent> favorites = new ArrayList<ToryDailyContent>();

        private ContentCell.ContentCellListner cellListner = new ContentCell.ContentCellListner() {

            @Override
            public void shareBtnClicked(ContentCell cell) {
                // cell.index was set to the row position in getView, so it picks the item that the
                // cell is showing.
                ToryDailyContent content = FavoritesAdapter.this.favorites.get(cell.index);
                sharingManager.hidePopUp();
                sharingManager.shareContent(content, getActivity(), getActivity().findViewById(R.id.baseLayout), false);
            }

            @Override
            public void removeBtnClicked(ContentCell cell) {
                ToryDailyContent content = FavoritesAdapter.this.favorites.get(cell.index);
                // The model is updated first, then the local list. notifyDataSetChanged makes the
                // list rebind its rows so the indexes match again, and refreshView updates the
                // count. For example, removing index 1 of 3 items leaves 2; the cell that showed
                // index 2 is given index 1 the next time it is bound.
                model.makeFavorite(content.postId, false);
                favorites.remove(cell.index);
                notifyDataSetChanged();
                refreshView();
            }

            @Override
            public void favoriteBtnClicked(ContentCell cell) {}
        };

        public ArrayList<ToryDailyContent> getData() {
            return favorites;
        }

        /***
         * 
         * @param favorites
         *            an array of favorites
         */
        public FavoritesAdapter(ToryDailyContent[] favorites) {
            // A null array gives an empty list, so getCount returns 0 and refreshView shows the
            // empty view.
            if (favorites != null) {
                for (ToryDailyContent content : favorites) {
                    this.favorites.add(content);
                }
            }
        }

        @Override
        public int getCount() {
            return favorites != null ? favorites.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // onItemClick reads rows through getData and the position, so getItem and getItemId
            // are not used for that.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            // A recycled view passed in by the list is a cell created here, so the cast is valid.
            // Every field below is reset because the cell may still show another row.
            if (v == null) {
                v = new ContentCell(getActivity(), ContentCell.CONTENT_TYPE_FAVORITE);
            }

            ToryDailyContent content = favorites.get(position);
            ContentCell cell = (ContentCell) v;
            cell.setContentType(ContentCell.CONTENT_TYPE_FAVORITE);
            cell.setTitle(content.title);
            // The stored date is parsed as year-month-day and shown as weekday, full month name,
            // day and year, upper-cased in the US locale.
            cell.setDate(Utils.ConvertDateToFormat("yyyy-MM-dd", "EEE, MMMM d, yyyy", content.date).toUpperCase(Locale.US));
            cell.setListner(cellListner);
            cell.index = position;

            if (Utils.IsNotNull(content.sharingURL)) {
                cell.getShareBtn().setVisibility(View.VISIBLE);
            } else {
                cell.getShareBtn().setVisibility(View.GONE);
            }

            // The thumbnail loads asynchronously into the cell's image view.
            imageFetcher.loadImage(content.thumbnailURL, cell.getImageView());

            return cell;
        }

    }

    public FavoritesFragmentListner getListner() {
        return listner;
    }

    public void setListner(FavoritesFragmentListner listner) {
        this.listner = listner;
    }

    private void refreshView() {
        // This can run from the model's asynchronous callback after the fragment is detached;
        // getResources needs an attached activity, so that case is only logged.
        if (isAdded()) {
            Log.v("Crash", "refreshed - fragment is still added to activity");
            int favCount = (adapter != null) ? adapter.getCount() : 0;
            // The title string is a format string filled with the number of rows.
            titleTxtView.setText(getResources().getString(R.string.favorites_title_text, favCount));

            if (favCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
                favoritesListView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                favoritesListView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.v("Crash", "refreshed - fragment is not added to the activity");
        }
    }

    private void loadFavorites() {
        progressLayout.setVisibility(View.VISIBLE);

        model.loadFavorites(new ToryDailyModelListenerAdapter() {
            @Override
            public void loadFavoritesFinished(ToryDailyModel model, ToryDailyEntity[] favorites, int resultCode) {
                // The model must hand back ToryDailyContent objects in this array, or the cast
                // throws. The result code is not checked.
                adapter = new FavoritesAdapter((ToryDailyContent[]) favorites);
                favoritesListView.setAdapter(adapter);
                refreshView();
                progressLayout.setVisibility(View.GONE);
            }
        });

    }

    /***** LISTENERS ****/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listner != null) {
            // The list passed on is the adapter's live list, so after removals the position still
            // matches the row that was clicked.
            listner.itemClicked(this, adapter.getData(), position);
        }
    }

    public interface FavoritesFragmentListner {
        public void itemClicked(FavoritesFragment source, ArrayList<ToryDailyContent> data, int position);
    }

}

/*
 * Shows the images passed in the launching intent as a swipeable full-screen pager, under a top
 * bar that shows the current position and a close button. The images are loaded through an
 * ImageFetcher with a disk/memory cache. Its early-exit flag and cache are switched in step with
 * pause, resume and destroy. Tapping a page slides the top bar out or back in, alternating on each
 * tap.
 */
package com.garraren.torydaily.activity.content;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.model.ToryDailyContent;
import com.garraren.torydaily.support.HackyViewPager;
import com.garraren.torydaily.support.ImageCache;
import com.garraren.torydaily.support.ImageFetcher;
import com.garraren.torydaily.support.ImageProvider;
import com.garraren.torydaily.view.ModifiedPhotoView;
import com.garraren.torydaily.view.SlideShowTopBar;
import com.vellazo.torydaily.R;

import java.util.Arrays;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SlideShowActivity extends BaseActivity implements
		SlideShowTopBar.SlideShowTopBarListner, HackyViewPager.OnPageChangeListener {

	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private ImageFetcher imageFetcher;
	private SlideShowTopBar topBar;
	private HackyViewPager viewPager;
	private ToryDailyContent.FullImage[] images;
	/**
	 * Picks which animation the next toggle runs. It starts true and is flipped only by
	 * toggleTopBarVisibility.
	 */
	private boolean topBarVisibility;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setInternalContentView(R.layout.activity_slide_show);

		// The extra is read as Object[] and copied into a FullImage[]. Arrays.copyOf throws
		// ArrayStoreException if any element is not a FullImage.
		Object[] urlObjects = (Object[]) getIntent().getSerializableExtra(
				EXTRA_IMAGE_URLS);
		images = Arrays.copyOf(urlObjects, urlObjects.length,
				ToryDailyContent.FullImage[].class);

		ImageCache.ImageCacheParams cacheParams = ImageProvider.getCacheParamsForType(
				4, getApplicationContext());
		imageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		imageFetcher.setImageFadeIn(true);

		topBarVisibility = true;

		// Set up top bar and pager
		topBar = (SlideShowTopBar) findViewById(R.id.topBar);
		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		topBar.setListner(this);
		viewPager.setAdapter(new ImageAdapter(images));
		viewPager.setOnPageChangeListener(this);

		// The counter is 1-based: the first page shows as 1 of getCount().
		topBar.setCurrentItem(1);
		topBar.setTotalItems(viewPager.getAdapter().getCount());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending fetch work is told to stop early while paused and the cache is flushed. onResume
		// clears the flag again, and onDestroy closes the cache for good.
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
	}

	@Override
	protected boolean shouldShowActionBar() {
		return false;
	}

	@Override
	public void closeBtnClicked(SlideShowTopBar bar) {
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The pager reports 0-based positions, so page 0 is shown as 1 and page 4 as 5.
		topBar.setCurrentItem(position + 1);
	}

	/**
	 * Each page is a freshly inflated loading-image layout tagged with its position. Taps on a
	 * ModifiedPhotoView arrive through its attacher's view-tap listener. Any other ImageView makes
	 * the whole page clickable instead.
	 */
	private class ImageAdapter extends PagerAdapter implements View.OnClickListener,
			PhotoViewAttacher.OnViewTapListener {
		private ToryDailyContent.FullImage[] images;

		public ImageAdapter(ToryDailyContent.FullImage[] imageUrls) {
			images = imageUrls;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(SlideShowActivity.this).inflate(
					R.layout.view_loading_image, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageView);
			imageFetcher.loadImage(images[position].imageURL, imageView);
			// onClick reads this tag back as an Integer to learn which page was tapped.
			view.setTag(position);
			if (imageView instanceof ModifiedPhotoView) {
				ModifiedPhotoView photoView = (ModifiedPhotoView) imageView;
				photoView.getPhotoViewAttacher().setOnViewTapListener(this);
				photoView.disableMidScale();
			} else {
				view.setOnClickListener(this);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onClick(View v) {
			// Both tap paths end in the same top-bar toggle. The position is passed along but does
			// not change the result.
			pageClickedAtPosition((Integer) v.getTag());
		}

		@Override
		public void onViewTap(View view, float x, float y) {
			toggleTopBarVisibility();
		}
	}

	private void pageClickedAtPosition(int position) {
		toggleTopBarVisibility();
	}

	/**
	 * If the flag says the bar is shown, it plays slide-out, otherwise slide-in, then inverts the
	 * flag. For example, the first tap slides out and sets false, and the second slides in and
	 * sets true.
	 */
	private void toggleTopBarVisibility() {
		if (topBarVisibility) {
			Animation slideOut = AnimationUtils.loadAnimation(this,
					R.anim.slide_show_top_bar_slide_out);
			topBar.startAnimation(slideOut);
		} else {
			Animation slideIn = AnimationUtils.loadAnimation(this,
					R.anim.slide_show_top_bar_slide_in);
			topBar.startAnimation(slideIn);
		}
		topBarVisibility = !topBarVisibility;
	}
}

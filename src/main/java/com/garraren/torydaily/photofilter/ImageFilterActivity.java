/*
 * Shows the captured photo held by the application object in a GPU-rendered view, lets the user
 * choose one of five filter presets from a toolbar, and hands the filtered bitmap on to the frame
 * screen. onCreate binds the views and click listeners. It then waits for the first global layout,
 * when the display and toolbar sizes can be measured, and makes the image view square. Each
 * thumbnail click records the preset in selectedFilter, which drives both the highlighted frame
 * and the analytics label sent on Next, and then swaps a new filter chain into the GPUImageView
 * through one of the two applyFilter overloads.
 */
package com.garraren.torydaily.photofilter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.garraren.torydaily.BaseActivity;
import com.garraren.torydaily.ToryDailyApp;
import com.garraren.torydaily.photofilter.utils.Global;
import com.vellazo.torydaily.R;

import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The activity handles clicks for every filter thumbnail and both toolbar buttons itself, and
 * onClick tells them apart by comparing view references.
 */
public class ImageFilterActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout mainLayout;
	private RelativeLayout topToolBar;
	private RelativeLayout bottomToolBar;

	private RelativeLayout filter35m;
	private RelativeLayout filter60s;
	private RelativeLayout filter70s;
	private RelativeLayout filterBW;
	private RelativeLayout filterBlank;

	private ImageView filterSelectedFrame35m;
	private ImageView filterSelectedFrame60s;
	private ImageView filterSelectedFrame70s;
	private ImageView filterSelectedFrameBW;
	private ImageView filterSelectedFrameBlank;

	/**
	 * Starting at NO_FILTER makes the first highlight call in onCreate show the blank thumbnail's
	 * frame, and an untouched selection is reported as "No Filter" on Next.
	 */
	private Global.Filter selectedFilter = Global.Filter.NO_FILTER;

	private ImageButton nextBtn;
	private ImageButton backBtn;

	/**
	 * Only the list overload of applyFilter assigns this field, so after choosing the blank
	 * thumbnail it still refers to the last group that was built.
	 */
	private GPUImageFilter mFilter;
	private GPUImageView mGPUImageView;

	/**
	 * These sizes stay at their defaults until getViewComponentDimentions runs inside the first
	 * global layout callback, so nothing may read them before then.
	 */
	private int statusBarHeight = 0;
	private int topToolBarHeight = 0;
	private int bottomToolBarHeight = 0;
	private int deviceWidth;
	private int device_height;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The root is inflated into a field so the layout observer can be attached to it further
		// down.
		this.mainLayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.activity_image_filter, null);
		setContentView(mainLayout);

		this.topToolBar = (RelativeLayout) findViewById(R.id.capture_image_top_bar);
		this.bottomToolBar = (RelativeLayout) findViewById(R.id.capture_image_tool_bar);
		mGPUImageView = (GPUImageView) findViewById(R.id.gpu_imageview);

		this.filterBlank = (RelativeLayout) findViewById(R.id.tool_bar_no_filter);
		this.filter35m = (RelativeLayout) findViewById(R.id.tool_bar_35mm_filter);
		this.filter60s = (RelativeLayout) findViewById(R.id.tool_bar_60s_filter);
		this.filter70s = (RelativeLayout) findViewById(R.id.tool_bar_70s_filter);
		this.filterBW = (RelativeLayout) findViewById(R.id.tool_bar_bw_filter);

		this.filterSelectedFrameBlank = (ImageView) findViewById(R.id.toolbar_no_filter_thumb_selected_frame);
		this.filterSelectedFrame35m = (ImageView) findViewById(R.id.toolbar_35mm_filter_thumb_selected_frame);
		this.filterSelectedFrame60s = (ImageView) findViewById(R.id.toolbar_60s_filter_thumb_selected_frame);
		this.filterSelectedFrame70s = (ImageView) findViewById(R.id.toolbar_70s_filter_thumb_selected_frame);
		this.filterSelectedFrameBW = (ImageView) findViewById(R.id.toolbar_bw_filter_thumb_selected_frame);

		this.nextBtn = (ImageButton) findViewById(R.id.top_bar_next_btn);
		this.backBtn = (ImageButton) findViewById(R.id.top_bar_back_btn);

		// The bitmap is taken from the application object and given straight to the view, so the
		// capture screen must have stored it before this activity starts.
		Bitmap mOriginalBitmap = ((ToryDailyApp) getApplication())
				.getCapturedPhoto();
		mGPUImageView.setImage(mOriginalBitmap);

		this.filterBlank.setOnClickListener(this);
		this.filter35m.setOnClickListener(this);
		this.filter60s.setOnClickListener(this);
		this.filter70s.setOnClickListener(this);
		this.filterBW.setOnClickListener(this);
		this.nextBtn.setOnClickListener(this);
		this.backBtn.setOnClickListener(this);

		// Called before any click so the no-filter frame is visible from the start, matching the
		// photo being shown unfiltered.
		highlightSelectedFilterThumb();

		// The toolbars report a height of 0 until they are measured, so sizing the image view is
		// deferred to the first global layout pass.
		final ViewTreeObserver observer = mainLayout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// once the layout has been measured, size the image view
				// and stop listening
				getViewComponentDimentions();
				setGPUImageParameters();
				// Removing the listener makes the sizing run once; setLayoutParams triggers
				// another layout pass, which would otherwise call this callback again.
				mainLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);

			}
		});

		EasyTracker.getTracker().sendView("/Camera/Filters");
	}

	@Override
	protected boolean shouldShowActionBar() {
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == filterBlank) {
			selectedFilter = Global.Filter.NO_FILTER;
			highlightSelectedFilterThumb();
			// An opacity of 1 leaves pixels unchanged, so "no filter" is done by setting a
			// pass-through filter rather than clearing the view's filter.
			applyFilter(new GPUImageOpacityFilter(1f));

		} else if (v == filter35m) {
			selectedFilter = Global.Filter.THIRTYFIVEm_FILTER;
			highlightSelectedFilterThumb();
			filter35MM();

		} else if (v == filter60s) {
			selectedFilter = Global.Filter.SIXTYs_FILTER;
			highlightSelectedFilterThumb();
			filter60s();

		} else if (v == filter70s) {
			selectedFilter = Global.Filter.SEVENTYs_FILTER;
			highlightSelectedFilterThumb();
			filter70s();

		} else if (v == filterBW) {
			selectedFilter = Global.Filter.BLACKANDWHITE_FILTER;
			highlightSelectedFilterThumb();
			filterBlackWhite();

		} else if (v == nextBtn) {
			((ToryDailyApp) getApplication()).setFilterdPhoto(mGPUImageView
					.getmGPUImage().getBitmapWithFilterApplied());
			// The filtered result was read back from the GPU image and stored on the application
			// object just above; the intent itself carries no extras.
			Intent intent = new Intent(getApplicationContext(),
					ImageFrameActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_on_start,
					R.anim.slide_out_on_start);
			
			
			// Maps each preset to the display name reported to analytics; the default branch
			// reports any other enum value as "No Filter".
			String analyticLable = "";
			switch(selectedFilter){
			case NO_FILTER:
				analyticLable = "No Filter";
				break;
			case THIRTYFIVEm_FILTER:
				analyticLable = "Divine";
				break;
			case SIXTYs_FILTER:
				analyticLable = "Cat's Meow";
				break;
			case SEVENTYs_FILTER:
				analyticLable = "Tomboy";
				break;
			case BLACKANDWHITE_FILTER:
				analyticLable = "Pas du Tout";
				break;
			default:
				analyticLable = "No Filter";
				break;
			}
			EasyTracker.getTracker().sendEvent("Filters", "SelectFilter", analyticLable, -1l);

		} else if (v == backBtn) {
			// Back records its event and closes the screen without storing a filtered photo.
			EasyTracker.getTracker().sendEvent("Filters", "Back", "", -1l);
			finish();
			overridePendingTransition(R.anim.slide_in_on_finish,
					R.anim.slide_out_on_finish);
		}

	}

	/**
	 * show the selected frame only on the thumb of the filter that has been
	 * applied
	 */
	private void highlightSelectedFilterThumb() {
		// Every frame is hidden first so that at most one is visible; a Filter value outside these
		// five cases leaves all of them hidden.
		this.filterSelectedFrameBlank.setVisibility(View.INVISIBLE);
		this.filterSelectedFrame35m.setVisibility(View.INVISIBLE);
		this.filterSelectedFrame60s.setVisibility(View.INVISIBLE);
		this.filterSelectedFrame70s.setVisibility(View.INVISIBLE);
		this.filterSelectedFrameBW.setVisibility(View.INVISIBLE);

		switch (selectedFilter) {
		case NO_FILTER:
			this.filterSelectedFrameBlank.setVisibility(View.VISIBLE);
			break;
		case THIRTYFIVEm_FILTER:
			this.filterSelectedFrame35m.setVisibility(View.VISIBLE);
			break;
		case SIXTYs_FILTER:
			this.filterSelectedFrame60s.setVisibility(View.VISIBLE);
			;
			break;
		case SEVENTYs_FILTER:
			this.filterSelectedFrame70s.setVisibility(View.VISIBLE);
			break;
		case BLACKANDWHITE_FILTER:
			this.filterSelectedFrameBW.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * The 35mm filter
	 */
	private void filter35MM() {
		// Each call decodes its overlay bitmaps from resources again, so repeated taps on the same
		// thumbnail rebuild the whole chain.
		GPUImageTwoInputFilter vignetteFilter = new GPUImageOverlayBlendFilter();
		vignetteFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.vignette_layer));

		GPUImageTwoInputFilter tintFilter = new GPUImageOverlayBlendFilter();
		tintFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.tint_layer));

		GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
		toneCurveFilter.setFromCurveFileInputStream(getResources()
				.openRawResource(R.raw.tone_cuver_sample));

		// Contrast below 1 flattens the image; 0.62 pulls tones toward mid-grey before the small
		// brightness lift and the gamma of 1.5.
		GPUImageFilter contrastFilter = new GPUImageContrastFilter(.62f);
		GPUImageFilter brighnessFilter = new GPUImageBrightnessFilter(.014f);
		GPUImageFilter gammaFilter = new GPUImageGammaFilter(1.5f);

		// The group runs its filters in list order, so the vignette and tint overlays are blended
		// first and the tone curve, contrast, brightness and gamma then act on the blended result.
		List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
		filters.add(vignetteFilter);
		filters.add(tintFilter);
		filters.add(toneCurveFilter);
		filters.add(contrastFilter);
		filters.add(brighnessFilter);
		filters.add(gammaFilter);

		applyFilter(filters);
	}

	/**
	 * The 60's filter
	 */
	private void filter60s() {
		// A dissolve mix of 0.11 keeps about 89% of the photo and blends in 11% of the warming
		// bitmap.
		GPUImageTwoInputFilter warmingFilter = new GPUImageDissolveBlendFilter(
				0.11f);
		warmingFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.filter_85_warming));

		GPUImageTwoInputFilter vignetteFilter = new GPUImageOverlayBlendFilter();
		vignetteFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.vignette_layer));

		GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
		toneCurveFilter.setFromCurveFileInputStream(getResources()
				.openRawResource(R.raw.tone_cuver_sample));

		GPUImageFilter contrastFilter = new GPUImageContrastFilter(.62f);
		// Compared with the 35mm chain, this one lifts brightness tenfold (0.14 against 0.014) and
		// uses a gamma of 3 instead of 1.5.
		GPUImageFilter brighnessFilter = new GPUImageBrightnessFilter(.14f);
		GPUImageFilter gammaFilter = new GPUImageGammaFilter(3f);

		List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
		filters.add(warmingFilter);
		filters.add(vignetteFilter);
		filters.add(toneCurveFilter);
		filters.add(contrastFilter);
		filters.add(brighnessFilter);
		filters.add(gammaFilter);

		applyFilter(filters);

	}

	/**
	 * The 70's filter
	 */
	private void filter70s() {
		// A mix of 0.07 blends only 7% of the cooling bitmap, a lighter cast than the 11% warming
		// used by the 60's chain.
		GPUImageTwoInputFilter coolingFilter = new GPUImageDissolveBlendFilter(
				0.07f);
		coolingFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.filter_80_cooling));

		GPUImageTwoInputFilter vignetteFilter = new GPUImageOverlayBlendFilter();
		vignetteFilter.setBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.vignette_layer));

		GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
		toneCurveFilter.setFromCurveFileInputStream(getResources()
				.openRawResource(R.raw.tone_cuver_sample));

		// Contrast 0.86 flattens the image less than the 0.62 used by the 35mm and 60's chains.
		GPUImageFilter contrastFilter = new GPUImageContrastFilter(.86f);
		GPUImageFilter brighnessFilter = new GPUImageBrightnessFilter(.09f);
		GPUImageFilter gammaFilter = new GPUImageGammaFilter(2.58f);

		List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
		filters.add(coolingFilter);
		filters.add(vignetteFilter);
		filters.add(toneCurveFilter);
		filters.add(contrastFilter);
		filters.add(brighnessFilter);
		filters.add(gammaFilter);

		applyFilter(filters);
	}

	/**
	 * The Black & White filter
	 */
	private void filterBlackWhite() {
		// Saturation 0 removes all color first, so the later contrast of 1.18, slightly above the
		// neutral 1.0, works on a greyscale image.
		GPUImageFilter saturationFilter = new GPUImageSaturationFilter(0f);
		GPUImageFilter contrastFilter = new GPUImageContrastFilter(1.18f);
		GPUImageFilter brighnessFilter = new GPUImageBrightnessFilter(.02f);
		GPUImageFilter gammaFilter = new GPUImageGammaFilter(1.05f);

		List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
		filters.add(saturationFilter);
		filters.add(contrastFilter);
		filters.add(brighnessFilter);
		filters.add(gammaFilter);

		applyFilter(filters);
	}

	/**
	 * apply single filter
	 */
	private void applyFilter(GPUImageFilter filter) {
		// Unlike the list overload, this one does not update mFilter.
		mGPUImageView.setFilter(filter);
		mGPUImageView.requestRender();
	}

	/**
	 * apply group of filter
	 */
	private void applyFilter(List<GPUImageFilter> filters) {
		// A new group is built on every selection; the previous one is not reused.
		mFilter = new GPUImageFilterGroup(filters);
		mGPUImageView.setFilter(mFilter);
		mGPUImageView.requestRender();
	}

	/**
	 * the layout of this activity has been set up, so find the dimensions of
	 * the display and the toolBars
	 */
	private void getViewComponentDimentions() {
		// device width and height
		Display display = getWindowManager().getDefaultDisplay();
		// These are the full display dimensions, including the status bar, which is why
		// setGPUImageParameters subtracts statusBarHeight.
		this.deviceWidth = display.getWidth();
		this.device_height = display.getHeight();

		// status bar height
		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is the first row below the status bar, so its y
		// value is taken as the status bar height.
		this.statusBarHeight = rect.top;

		// top Tool Bar height
		this.topToolBarHeight = this.topToolBar.getHeight();

		// bottom Tool Bar height
		this.bottomToolBarHeight = this.bottomToolBar.getHeight();
	}

	/**
	 * image must be 1:1 size, if the device width is greater than the height
	 * available, then adjust the image left and right side so that it fits, if
	 * the other way round then adjust top and bottom
	 */
	private void setGPUImageParameters() {
		// The image view is kept square, as wide as the display or as high as the space left
		// when that is less, and the leftover space is split into equal margins. For example,
		// with a height of 1280, toolbars of 100 and 200 and a status bar of 50, availableHeight
		// is 930, so the top and bottom margins are (930 - 720) / 2 = 105 each on a 720-wide
		// display.
		int availableHeight = this.device_height - this.topToolBarHeight
				- this.bottomToolBarHeight - this.statusBarHeight;

		// When width equals the available height the else branch runs, with margins of 0.
		if (this.deviceWidth > availableHeight) {
			// left and right
			int margin = (this.deviceWidth - availableHeight) / 2;
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mGPUImageView
					.getLayoutParams();
			// The view is sized to the available height on both axes, keeping it square inside the
			// narrower dimension.
			lParams.width = availableHeight;
			lParams.height = availableHeight;
			lParams.leftMargin = margin;
			lParams.rightMargin = margin;
			mGPUImageView.setLayoutParams(lParams);

		} else {
			// top and bottom
			int margin = (availableHeight - this.deviceWidth) / 2;
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mGPUImageView
					.getLayoutParams();
			// Both axes take the display width, so the square fills the width and the margins
			// center it vertically.
			lParams.width = this.deviceWidth;
			lParams.height = this.deviceWidth;
			lParams.topMargin = margin;
			lParams.bottomMargin = margin;
			mGPUImageView.setLayoutParams(lParams);

		}

	}

}

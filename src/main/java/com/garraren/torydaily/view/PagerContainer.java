/*
 * Sits around a narrower ViewPager so the side pages stay visible. It routes touches on the
 * visible margins into the pager and redraws on every scroll step. The container registers itself
 * as the pager's only page-change listener and forwards each event to the listener set with
 * setOnPageChangeListner.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Hosts a ViewPager (its first child) narrower than itself, so the neighbouring pages show at
 * the sides (the layout turns clipChildren off). Touches on the sides are handed to the pager
 * at the place they were made, and the container redraws while the pages move.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private ViewPager.OnPageChangeListener listner;

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must put the ViewPager first, or this cast fails.
		pager = (ViewPager) getChildAt(0);
		// Setting a listener on the pager directly would replace this one and stop the redraws.
		pager.setOnPageChangeListener(this);
	}

	public ViewPager getViewPager() {
		return pager;
	}

	public void setOnPageChangeListner(ViewPager.OnPageChangeListener listner) {
		this.listner = listner;
	}

	/**
	 * Only touches outside the pager come here; they are moved into the pager's coordinates.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Example: with the pager 40 px from the left, a touch at x = 10 becomes x = -30 in the
		// pager's coordinates.
		ev.offsetLocation(-pager.getLeft(), -pager.getTop());
		return pager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// the side pages are drawn outside the pager, so the container must redraw them
		invalidate();
		if (listner != null) {
			listner.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (listner != null) {
			listner.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listner != null) {
			listner.onPageScrollStateChanged(state);
		}
	}
}

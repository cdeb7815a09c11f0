/*
 * Runs a three-button tab bar. Each button carries its tab constant as its view tag. A click on a
 * tab that is not already selected asks the listener's shouldSelectTab, and only when the answer
 * is yes does it mark the button selected and call tabSelected. The public selectTab(int) changes
 * the highlighted tab directly, without asking or telling the listener.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vellazo.torydaily.R;

public class MainTabView extends LinearLayout implements View.OnClickListener {
	public static final int TAB_HOME = 10;
	public static final int TAB_FAVORITES = 11;
	public static final int TAB_SHOP = 12;
	
	public interface MainTabViewListner {
		public boolean shouldSelectTab(MainTabView tabView, int tabNum);
		public void tabSelected(MainTabView tabView, int tabNum);
	}
	
	private Button btnHome;
	private Button btnFavorites;
	private Button btnShop;
	private MainTabViewListner listner;
	/**
	 * Starts at 0, which matches no tab constant, so the first click on any tab reaches the
	 * listener.
	 */
	private int selectedTab;

	public MainTabViewListner getListner() {
		return listner;
	}

	public void setListner(MainTabViewListner listner) {
		this.listner = listner;
	}

	public MainTabView(Context context) {
		super(context);
		initView();
	}

	public MainTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_main_tab, this, true);
		btnHome = (Button) findViewById(R.id.btnHome);
		btnFavorites = (Button) findViewById(R.id.btnFavorites);
		btnShop = (Button) findViewById(R.id.btnShop);
		// The tags hold the tab numbers, so onClick and selectTab(View) read the tab number from
		// the clicked view itself.
		btnHome.setTag(Integer.valueOf(TAB_HOME));
		btnFavorites.setTag(Integer.valueOf(TAB_FAVORITES));
		btnShop.setTag(Integer.valueOf(TAB_SHOP));
		
		btnHome.setOnClickListener(this);
		btnFavorites.setOnClickListener(this);
		btnShop.setOnClickListener(this);
	}
	
	private void clearSelectedStates() {
		btnHome.setSelected(false);
		btnFavorites.setSelected(false);
		btnShop.setSelected(false);
	}
	
	/**
	 * Clears every button before selecting one, so exactly one tab appears selected afterward.
	 */
	private void selectTab(View view) {
		selectedTab = (Integer) view.getTag();
		clearSelectedStates();
		view.setSelected(true);
	}
	
	@Override
	public void onClick(View v) {
		int tag = (Integer) v.getTag();
		// A click on the current tab is ignored, and with no listener set a click never changes
		// the tab.
		if (tag != selectedTab) {
			if (listner != null) {
				if (listner.shouldSelectTab(this, tag)) {
					selectTab(v);
					listner.tabSelected(this, tag);
				}
			}	
		}
	}
		
	/**
	 * Returns null for any number other than the three tab constants, and selectTab(int) then does
	 * nothing.
	 */
	private View getTabView(int tab) {
		View ret = null;
		if (tab == TAB_HOME) {
			ret = btnHome;
		}
		else if (tab == TAB_FAVORITES) {
			ret = btnFavorites;
		}
		else if (tab == TAB_SHOP) {
			ret = btnShop;
		}
		return ret;
	}
	
	public void selectTab(int tab) {
		View v = getTabView(tab);
		if (v != null) {
			selectTab(v);			
		}
	}
}

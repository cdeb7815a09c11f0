/*
 * Shows a slideshow top bar with a current-item number, an "of total" label and a close button.
 * Both setters store the value and rewrite both labels, and a tap on close is forwarded to the
 * listener.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garraren.torydaily.support.Utils;
import com.vellazo.torydaily.R;

public class SlideShowTopBar extends RelativeLayout 
	implements View.OnClickListener {
	public interface SlideShowTopBarListner {
		public void closeBtnClicked(SlideShowTopBar topBar);
	}
	private ImageButton closeBtn;
	private TextView currentItemTxt;
	private TextView totalItemsTxt;
	private SlideShowTopBarListner listner;
	/**
	 * Both counters start at 0, so the labels read "0" and "of 0" until the setters are called.
	 */
	private int totalItems;
	private int currentItem;

	public SlideShowTopBar(Context context) {
		super(context);
		initView();
	}

	public SlideShowTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SlideShowTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_slide_show_top_bar, this, true);
		
		closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		currentItemTxt = (TextView) findViewById(R.id.currentItemTxt);
		totalItemsTxt = (TextView) findViewById(R.id.totalItemsTxt);
		Typeface tf = Utils.GetTypeface(
				getContext(), R.string.font_roboto_bold);
		currentItemTxt.setTypeface(tf);
		totalItemsTxt.setTypeface(tf);
		
		closeBtn.setOnClickListener(this);
		// Runs at construction so the labels show the initial counts instead of staying blank.
		updateInfoText();
	}
	
	private void updateInfoText() {
		// Example: current 3 and total 12 show "3" and "of 12"; String.format uses the default
		// locale, which decides how the digits are rendered.
		currentItemTxt.setText(String.format("%d", currentItem));
		totalItemsTxt.setText(String.format("of %d", totalItems));
	}
	
	public SlideShowTopBarListner getListner() {
		return listner;
	}

	public void setListner(SlideShowTopBarListner listner) {
		this.listner = listner;
	}

	@Override
	public void onClick(View view) {
		if (view == closeBtn) {
			if (listner != null) {
				listner.closeBtnClicked(this);
			}
		}
	}

	public int getTotalItems() {
		return totalItems;
	}

	/**
	 * No range check is done; a current item larger than the total is shown exactly as given.
	 */
	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
		updateInfoText();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
		updateInfoText();
	}	
}

/*
 * Inflates the cell_store layout into this row and keeps its three text views. The getters return
 * whatever text is currently shown, so a listener can read the store's header, address and phone
 * number back from the cell it receives.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellazo.torydaily.R;

/**
 * Store list row with a header, an address and a phone number. Taps on the header or the address
 * area are reported as address taps, and taps on the phone number as phone taps.
 */
public class StoreCell extends LinearLayout implements View.OnClickListener {
	public interface StoreCellListner {
		public void addressClicked(StoreCell cell);
		public void phoneClicked(StoreCell cell);
	}
	
	private RelativeLayout addressLayout; 
	private TextView headerTxtView;
	private TextView addressTxtView;
	private TextView phoneNumTxtView;
	private StoreCellListner listner;

	/**
	 * Not set here; callers store the row position in it to match callbacks to their data.
	 */
	public int index;
	
	public StoreCell(Context context) {
		super(context);
		initView();
	}

	public StoreCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.cell_store, this, true);
		// Stops the child views from taking focus, so a list holding this cell can still treat the
		// whole row as focusable.
		this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		addressLayout = (RelativeLayout) findViewById(R.id.addressLayout); 
		headerTxtView = (TextView) findViewById(R.id.headerTxtView);
		addressTxtView = (TextView) findViewById(R.id.addressTxtView);
		phoneNumTxtView = (TextView) findViewById(R.id.phoneNumberTxtView);
		// The header shares the address callback, so it also reports an address tap.
		addressLayout.setOnClickListener(this);
		phoneNumTxtView.setOnClickListener(this);
		headerTxtView.setOnClickListener(this);
	}

	public void setHeader(final String header) {
		headerTxtView.setText(header);
	}

	public void setAddress(final String address) {
		addressTxtView.setText(address);
	}

	public void setPhoneNumber(final String phoneNumber) {
		phoneNumTxtView.setText(phoneNumber);
	}

	/**
	 * Returns the view's current text, meaning whatever setHeader last set or what the layout
	 * holds if setHeader was never called.
	 */
	public CharSequence getHeader() {
		return headerTxtView.getText();
	}

	public CharSequence getPhoneNumber() {
		return phoneNumTxtView.getText();
	}

	public CharSequence getAddress() {
		return addressTxtView.getText();
	}


	public StoreCellListner getListner() {
		return listner;
	}

	public void setListner(StoreCellListner listner) {
		this.listner = listner;
	}

	@Override
	public void onClick(View view) {
		// With no listener set, taps are ignored.
		if (listner != null) {
			if (view == addressLayout || view == headerTxtView) {
				listner.addressClicked(this);
			}
			else if (view == phoneNumTxtView) {
				listner.phoneClicked(this);
			}
		}
	}
}

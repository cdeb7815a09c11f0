/*
 * Compound row that inflates its label and check box into itself and exposes them only through
 * text and checked-state accessors.
 */
package com.garraren.torydaily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellazo.torydaily.R;

/**
 * Settings row: a label and a check box. The whole row takes the clicks; the box only shows the
 * state the owner sets.
 */
public class ViewCheckboxValue extends LinearLayout {

	private TextView labelTxtView;
	private CheckBox checkBox;

	/**
	 * Both constructors build the same children, so rows made in code and rows inflated from a
	 * layout behave alike.
	 */
	public ViewCheckboxValue(Context context) {
		super(context);
		initView();
	}

	public ViewCheckboxValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// With attachToRoot true, the layout's children are added directly to this LinearLayout.
		// The layout must hold views with the ids labelTxtView and checkBox, or the fields stay
		// null and the accessors throw.
		LayoutInflater.from(getContext()).inflate(R.layout.view_checkbox_value, this, true);
		labelTxtView = (TextView) findViewById(R.id.labelTxtView);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
	}

	public void setLabel(CharSequence label) {
		labelTxtView.setText(label);
	}

	public CharSequence getLabel() {
		return labelTxtView.getText();
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}
}

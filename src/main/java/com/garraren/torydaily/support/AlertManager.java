/*
 * Every overload funnels into the String version. That version hands only the non-null parts to an
 * AlertDialog.Builder and shows the dialog at once. The resource-id overloads resolve each id with
 * getString first, so each id must name an existing string.
 */
package com.garraren.torydaily.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface.OnClickListener;

import com.vellazo.torydaily.R;

/**
 * Shows simple alert dialogs. A null title or message is left out, and a null button text means
 * no such button.
 */
public class AlertManager {

	public static void showAlert(Activity activity, int titleId, int messageId) {
		// The short forms show a single positive button with the app's default label. A null
		// listener still gives a button, and the dialog just closes when it is pressed.
		showAlert(activity, titleId, messageId, null);
	}

	public static void showAlert(Activity activity, int titleId, int messageId, OnClickListener listener) {
		showAlert(activity, activity.getString(titleId), activity.getString(messageId),
				activity.getString(R.string.alert_pos_btn_default), listener, null, null);
	}

	/**
	 * Both buttons are always present here, since every id is resolved to a non-null string.
	 */
	public static void showAlert(Activity activity, int titleId, int messageId,
			int positiveBtnId, OnClickListener positiveListener, int negativeBtnId, OnClickListener negativeListener) {
		showAlert(activity, activity.getString(titleId), activity.getString(messageId),
				activity.getString(positiveBtnId), positiveListener, activity.getString(negativeBtnId), negativeListener);
	}

	public static void showAlert(Activity activity, String title, String message,
			String positiveBtn, OnClickListener positiveListener, String negativeBtn, OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		if (positiveBtn != null) {
			builder.setPositiveButton(positiveBtn, positiveListener);
		}
		if (negativeBtn != null) {
			builder.setNegativeButton(negativeBtn, negativeListener);
		}
		builder.show();
	}
}

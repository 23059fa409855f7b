/*
 * Shows custom toasts built from one inflated layout and placed at the bottom, offset 50 pixels
 * up. The two methods differ only in text size and display duration.
 */
package com.jalnovel.puppy.android.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.goggle.R;

public class PuppyToaster {

	/**
	 * Each call overwrites this with the toast it has just created and shown.
	 */
	private static Toast internalToast;

	private PuppyToaster() {

	}

	public static void showToast(Activity activity, String text) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.puppy_toast, (ViewGroup) activity
				.findViewById(R.id.toast_layout_root));

		// The text view is looked up inside the freshly inflated layout, so each toast gets its
		// own view to fill.
		TextView tv = (TextView) layout.findViewById(R.id.text);
		tv.setText(text);

		internalToast = new Toast(activity.getApplicationContext());
		internalToast.setGravity(Gravity.BOTTOM, 0, 50);
		internalToast.setDuration(Toast.LENGTH_SHORT);
		internalToast.setView(layout);
		internalToast.show();
	}

	public static void showCuttingToast(Activity activity, String text) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.puppy_toast, (ViewGroup) activity
				.findViewById(R.id.toast_layout_root));

		TextView tv = (TextView) layout.findViewById(R.id.text);
		// Uses 23 scaled pixels, which follow the user's font size setting; showToast keeps the
		// size the layout sets.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		tv.setText(text);
		
		internalToast = new Toast(activity.getApplicationContext());
		internalToast.setGravity(Gravity.BOTTOM, 0, 50);
		// LENGTH_LONG here, where showToast uses LENGTH_SHORT.
		internalToast.setDuration(Toast.LENGTH_LONG);
		internalToast.setView(layout);
		internalToast.show();
	}
}

/*
 * Backs the right drawer's option list: each row comes from the cell_right_drawer layout and shows
 * the option string at its position, and the position also serves as the row id.
 */
package com.jalnovel.puppy.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovel.goggle.R;

/**
 * One row per option. The array is read on every getView, so a changed entry shows after
 * notifyDataSetChanged.
 */
public class RightDrawerAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mOptions;

	public RightDrawerAdapter(Activity activity, String[] options) {
		mInflater = LayoutInflater.from(activity);
		mOptions = options;
	}

	@Override
	public int getCount() {
		return mOptions.length;
	}

	@Override
	public Object getItem(int position) {
		return mOptions[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Inflated only when no recycled row is given; attachToRoot is false because the list
			// view attaches the row itself. A recycled row keeps its layout, so only its text is
			// set.
			row = mInflater.inflate(R.layout.cell_right_drawer, parent, false);
		}
		((TextView) row.findViewById(R.id.right_drawer_option_text)).setText(mOptions[position]);
		return row;
	}
}

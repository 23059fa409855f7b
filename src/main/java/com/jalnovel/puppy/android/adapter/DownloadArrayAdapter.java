/*
 * Feeds the download labels to a spinner; the adapter and mLabels share one list, so setData
 * changes what the spinner shows without copying anything.
 */
package com.jalnovel.puppy.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of the download spinner. setData replaces one label in place.
 */
public class DownloadArrayAdapter extends ArrayAdapter<String> {
	private List<String> mLabels;

	public DownloadArrayAdapter(Context context) {
		this(context, new ArrayList<String>());
	}

	private DownloadArrayAdapter(Context context, List<String> labels) {
		super(context, android.R.layout.simple_spinner_item, labels);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Kept so setData writes into the same list ArrayAdapter draws from; the list starts
		// empty, so index must be below its current size or set throws IndexOutOfBoundsException.
		mLabels = labels;
	}

	public void setData(int index, String label) {
		mLabels.set(index, label);
		notifyDataSetChanged();
	}
}

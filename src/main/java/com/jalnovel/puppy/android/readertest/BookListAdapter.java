package com.jalnovel.puppy.android.readertest;

import android.widget.ArrayAdapter;

/**
 * One row per book file name. getItem returns the name.
 */
public class BookListAdapter extends ArrayAdapter<String> {

	public BookListAdapter(ReaderTestActivity activity, String[] names) {
		super(activity, android.R.layout.simple_list_item_1, names);
	}
}

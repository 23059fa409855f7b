/*
 * Lists a book's chapters in the plain one-line row layout, filling each row's TextView with the
 * chapter marker's title rather than with its toString.
 */
package com.jalnovel.puppy.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnovel.puppy.android.model.ChapterMarker;

import java.util.List;

/**
 * One row per chapter, showing its title. getItem returns the ChapterMarker.
 */
public class ChapterListAdapter extends ArrayAdapter<ChapterMarker> {

	public ChapterListAdapter(Context context, List<ChapterMarker> chapters) {
		super(context, android.R.layout.simple_list_item_1, chapters);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because simple_list_item_1 is a lone TextView; super.getView reuses
		// convertView or inflates a new row, and the title then replaces the text it set.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getTitle());
		return row;
	}
}

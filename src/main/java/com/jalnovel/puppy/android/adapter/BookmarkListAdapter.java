/*
 * Supplies list rows for one mixed list of highlights and bookmarks, all held as Marker objects.
 * Rows are reused by storing a ViewHolder in each row's tag, and each row shows the marker's
 * reformatted added time, a colored label chosen by the marker's runtime type, and its preview
 * text. The adapter keeps the caller's list itself rather than a copy, so getCount and getView
 * always read that list's current contents.
 */
package com.jalnovel.puppy.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.Highlight;
import com.jalnovel.puppy.android.model.Marker;

import java.util.List;

public class BookmarkListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Marker> mMarkers;
	/**
	 * Static, so every instance shares it; each constructor call replaces it with an inflater for
	 * the newest context.
	 */
	private static LayoutInflater inflater = null;

	public BookmarkListAdapter(Context context, List<Marker> list) {
		mContext = context;
		mMarkers = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMarkers.size();
	}

	@Override
	public Object getItem(int position) {
		return mMarkers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, so ids cannot tell rows apart.
		return -1;
	}

	private static class ViewHolder {
		TextView chapter;
		TextView label;
		TextView preview;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Marker marker = mMarkers.get(position);
		ViewHolder holder;
		/*
		 * A non-null convertView is a recycled row, so only its contents are
		 * updated instead of inflating a new row layout.
		 */
		if (convertView == null) {
			// inflate the layout
			convertView = inflater
					.inflate(R.layout.bookmark_list_row, null);

			// set up the ViewHolder
			holder = new ViewHolder();
			holder.chapter = (TextView) convertView
					.findViewById(R.id.bookmark_item_chapter_text);
			holder.label = (TextView) convertView
					.findViewById(R.id.bookmark_item_label);
			holder.preview = (TextView) convertView
					.findViewById(R.id.bookmark_item_preview_text);
			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			// we've just avoided calling another expensive inflation call!
			holder = (ViewHolder) convertView.getTag();
		}
		String timeString = marker.getAdded_time();
		// Expects an added-time string of at least 15 characters and skips the character at index
		// 8; for example, "12345678x901234" becomes "1234/56/78 - 90:12:34". A shorter string
		// makes substring throw StringIndexOutOfBoundsException.
		timeString = timeString.substring(0, 4) + "/"
				+ timeString.substring(4, 6) + "/"
				+ timeString.substring(6, 8) + " - "
				+ timeString.substring(9, 11) + ":"
				+ timeString.substring(11, 13) + ":"
				+ timeString.substring(13, 15);
		
		// A Marker of any other type sets none of the three views, so a recycled row keeps the
		// text and color it showed before.
		if(marker instanceof Highlight) {
			holder.chapter.setText(timeString);
			holder.label.setBackgroundResource(R.color.theme_color_smoke_blue);
			holder.label.setText("重點");
			holder.preview.setText(marker.getPreview());
		} else if(marker instanceof Bookmark) {
			holder.chapter.setText(timeString);
			holder.label.setBackgroundResource(R.color.theme_color_reader_red);
			holder.label.setText("折頁書籤");
			holder.preview.setText(marker.getPreview());
		}
		return convertView;
	}
}

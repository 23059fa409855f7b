package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * Highlights of all books; uids are not unique.
 */
public class HighlightDB extends TableDB {
	public HighlightDB(Context context) {
		super(context, "highlight", "highlight_uid TEXT, book_uid TEXT, word_cursor_start INTEGER, word_cursor_end INTEGER, added_time TEXT, preview TEXT");
	}
}

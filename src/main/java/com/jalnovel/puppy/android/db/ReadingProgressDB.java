package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * The last read word of each book.
 */
public class ReadingProgressDB extends TableDB {
	public ReadingProgressDB(Context context) {
		super(context, "reading_progress", "book_uid TEXT, word_index INTEGER");
	}
}

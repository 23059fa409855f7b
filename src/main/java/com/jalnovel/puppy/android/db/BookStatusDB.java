package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * The status of each shelf book, as the text of an int.
 */
public class BookStatusDB extends TableDB {
	public BookStatusDB(Context context) {
		super(context, "book_status", "book_id TEXT, available TEXT");
	}
}

package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * The user's shelf, in the order the rows were inserted.
 */
public class MyBookListDB extends TableDB {
	public MyBookListDB(Context context) {
		super(context, "my_book_list", "book_id TEXT, book_title TEXT, book_author TEXT, book_owner_id TEXT, cover_file_name TEXT, privacy TEXT, book_type TEXT, event_time INTEGER");
	}
}

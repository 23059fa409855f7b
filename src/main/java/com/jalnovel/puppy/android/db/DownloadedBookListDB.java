package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * Local files of downloaded books and covers.
 */
public class DownloadedBookListDB extends TableDB {
	public DownloadedBookListDB(Context context) {
		super(context, "downloaded_book_list", "book_id TEXT, book_file_path TEXT, book_file_name TEXT, cover_file_path TEXT, cover_file_name TEXT");
	}
}

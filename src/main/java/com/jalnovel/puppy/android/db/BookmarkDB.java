package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * Bookmarks of all books; uids are not unique.
 */
public class BookmarkDB extends TableDB {
	public BookmarkDB(Context context) {
		super(context, "bookmark", "bookmark_uid TEXT, book_uid TEXT, chapter_index INTEGER, char_index INTEGER, added_time TEXT, preview TEXT");
	}
}

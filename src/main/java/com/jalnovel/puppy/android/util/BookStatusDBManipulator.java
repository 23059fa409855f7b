/*
 * Mirrors shelf statuses into the book_status table: insert adds one row per bean, selectAll reads
 * every row back in no set order, and deleteAllRows empties the table. The table has no key, so
 * inserting the same book twice leaves two rows.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnovel.puppy.android.db.BookStatusDB;
import com.jalnovel.puppy.android.model.BookStatusBean;
import com.jalnovel.puppy.android.model.MyBookListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the status of each shelf book, which MyBookListDB does not store. Each method opens the
 * database and closes it before returning.
 */
public class BookStatusDBManipulator {
	private BookStatusDB myDB;

	public BookStatusDBManipulator(Context context) {
		myDB = new BookStatusDB(context);
	}

	/**
	 * Stores each book's id and its status as text, in one transaction.
	 */
	public void insert(List<MyBookListBean> book_list) {
		SQLiteDatabase db = myDB.getWritableDatabase();
		// One transaction makes the batch all-or-nothing: without setTransactionSuccessful,
		// endTransaction rolls back every row inserted so far.
		db.beginTransaction();
		try {
			for (MyBookListBean book : book_list) {
				ContentValues cv = new ContentValues();
				cv.put("book_id", book.getBook_id());
				cv.put("available", String.valueOf(book.getStatus()));
				db.insert(myDB.getTableName(), null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public List<BookStatusBean> selectAll() {
		List<BookStatusBean> list = new ArrayList<BookStatusBean>();
		SQLiteDatabase db = myDB.getWritableDatabase();
		Cursor cursor = db.query(myDB.getTableName(), new String[] { "book_id",
				"available" }, null, null, null, null, null);
		// Columns 0 and 1 follow the projection order book_id, available; available is handed over
		// as text and parsed later.
		while (cursor.moveToNext()) {
			BookStatusBean bs = new BookStatusBean();
			bs.setBook_id(cursor.getString(0));
			bs.setAvailable(cursor.getString(1));
			list.add(bs);
		}
		cursor.close();
		db.close();
		return list;
	}

	public void deleteAllRows() {
		SQLiteDatabase db = myDB.getWritableDatabase();
		db.delete(myDB.getTableName(), null, null);
		db.close();
	}
}

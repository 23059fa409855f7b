/*
 * Keeps the user's book list in one SQLite table behind a single shared instance, with each row
 * mapped to a MyBookListBean of eight columns. selectAll reads every row into a list in the order
 * the query returns them. Writes either change single rows by book id or replace the whole table
 * by calling deleteAllRows and then batch_insert. insert_to_beginning uses that replace path to
 * put a new book first. Each data method opens the database and closes it again before it returns.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.db.MyBookListDB;
import com.jalnovel.puppy.android.model.MyBookListBean;

import java.util.ArrayList;
import java.util.List;

public class MyBookListDBManipulator {

	/**
	 * Created lazily by getDBManipulator; later calls ignore their Context argument and get this
	 * same object.
	 */
	private static MyBookListDBManipulator instance = null;
	private MyBookListDB myDB;

	/**
	 * Column names of the book list table. batch_insert and selectAll list them in this order,
	 * which fixes bind indexes 1 to 8 and cursor indexes 0 to 7.
	 */
	public static final String DB_BOOKLIST_BOOK_ID = "book_id";
	public static final String DB_BOOKLIST_BOOK_TITLE = "book_title";
	public static final String DB_BOOKLIST_BOOK_AUTHOR = "book_author";
	public static final String DB_BOOKLIST_BOOK_OWNER_ID = "book_owner_id";
	public static final String DB_BOOKLIST_BOOK_COVER_FILE_NAME = "cover_file_name";
	public static final String DB_BOOKLIST_BOOK_PRIVACY = "privacy";
	public static final String DB_BOOKLIST_BOOK_TYPE = "book_type";
	public static final String DB_BOOKLIST_BOOK_EVENT_TIME = "event_time";

	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two
	 * instances.
	 */
	public static synchronized MyBookListDBManipulator getDBManipulator(
			Context context) {
		if (instance == null)
			instance = new MyBookListDBManipulator(context);
		return instance;
	}

	private MyBookListDBManipulator(Context context) {
		myDB = new MyBookListDB(context);
	}

	/**
	 * Only the row order of the table keeps the list in order here, so adding at the front means
	 * reading every row, putting the new bean at index 0, emptying the table and rewriting all of
	 * it; with 3 stored books that is 4 inserts. selectAll, deleteAllRows and batch_insert each
	 * open and close the database, and only batch_insert runs in a transaction.
	 */
	public void insert_to_beginning(String book_id, String book_title,
			String book_author, String book_owner_id, String cover_file_name,
			String privacy, String book_type, long event_time) {
		MyBookListBean bookNode = new MyBookListBean();
		bookNode.setBook_id(book_id);
		bookNode.setTitle(book_title);
		bookNode.setAuthor(book_author);
		bookNode.setBook_owner_id(book_owner_id);
		bookNode.setCover_url(cover_file_name);
		bookNode.setPrivacy(privacy);
		bookNode.setBook_type(book_type);
		bookNode.setEventTime(event_time);
		
		// Read before the delete, because deleteAllRows removes the rows this list is rebuilt
		// from.
		List<MyBookListBean> bookList = selectAll();
		bookList.add(0, bookNode);
		deleteAllRows();
		batch_insert(bookList);
	}

	/**
	 * Appends each bean in list order with one precompiled INSERT inside a single transaction, so
	 * the rows are either all committed or, if a bind or execute throws, all rolled back.
	 * Android's bindString rejects null, so every string field of every bean must be set. Returns
	 * 1 whatever the number of rows written.
	 */
	public long batch_insert(List<MyBookListBean> my_book_list) {
		SQLiteDatabase db = myDB.getWritableDatabase();
		String[] ALL_DATA_COLUMNS = new String[] { DB_BOOKLIST_BOOK_ID,
				DB_BOOKLIST_BOOK_TITLE, DB_BOOKLIST_BOOK_AUTHOR,
				DB_BOOKLIST_BOOK_OWNER_ID, DB_BOOKLIST_BOOK_COVER_FILE_NAME,
				DB_BOOKLIST_BOOK_PRIVACY, DB_BOOKLIST_BOOK_TYPE,
				DB_BOOKLIST_BOOK_EVENT_TIME };
		final String INSERT_QUERY = createInsert(myDB.getTableName(),
				ALL_DATA_COLUMNS);

		final SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
		db.beginTransaction();
		try {
			for (MyBookListBean bean : my_book_list) {
				// Drops the previous bean's values before the next bean's values are bound.
				statement.clearBindings();
				statement.bindString(1, bean.getBook_id());
				statement.bindString(2, bean.getTitle());
				statement.bindString(3, bean.getAuthor());
				statement.bindString(4, bean.getBook_owner_id());
				statement.bindString(5, bean.getCover_url());
				statement.bindString(6, bean.getPrivacy());
				statement.bindString(7, bean.getBook_type());
				statement.bindLong(8, bean.getEventTime());
				statement.execute(); // Executes the statement
			}
			// Marks the transaction for commit; if the loop threw, endTransaction rolls it back
			// instead.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			statement.close();
		}
		db.close();
		return 1L;
	}

	/**
	 * 使用了StringBuilder类，能以有效的方法完成字符串的构建
	 * 
	 * @param tablename
	 * @param columnNames
	 * @return
	 */
	public static String createInsert(final String tablename,
			final String[] columnNames) {
		// A null table or a null or empty column array is rejected, because the two trims below
		// would then cut into the fixed SQL text.
		if (tablename == null || columnNames == null || columnNames.length == 0) {
			throw new IllegalArgumentException();
		}

		final StringBuilder insert = new StringBuilder();
		insert.append("INSERT INTO ").append(tablename).append(" (");
		// Add columns
		for (final String str : columnNames) {
			insert.append(str).append(" ,");
		}
		int insertLength = insert.length();
		// Removes the trailing " ,". For table t and columns a, b the result is INSERT INTO t (a
		// ,b) VALUES(  ? , ?), with one placeholder per column.
		insert.delete(insertLength - 2, insertLength);
		insert.append(") VALUES( ");
		for (int i = 0; i < columnNames.length; i++) {
			insert.append(" ? ,");
		}
		insertLength = insert.length();
		insert.delete(insertLength - 2, insertLength);
		insert.append(")");
		return insert.toString();
	}

	/**
	 * Queries all eight columns with no filter or sort and copies each row into a new bean. An
	 * empty table, or a missing database helper, gives an empty list and never null.
	 */
	public List<MyBookListBean> selectAll() {
		List<MyBookListBean> list = new ArrayList<MyBookListBean>();

		if (myDB == null) {
			return list;
		}

		SQLiteDatabase db = myDB.getWritableDatabase();
		Cursor cursor = db
				.query(myDB.getTableName(),
						new String[] { DB_BOOKLIST_BOOK_ID,
								DB_BOOKLIST_BOOK_TITLE, DB_BOOKLIST_BOOK_AUTHOR,
								DB_BOOKLIST_BOOK_OWNER_ID,
								DB_BOOKLIST_BOOK_COVER_FILE_NAME,
								DB_BOOKLIST_BOOK_PRIVACY, DB_BOOKLIST_BOOK_TYPE,
								DB_BOOKLIST_BOOK_EVENT_TIME }, null, null, null,
						null, null);
		// moveToFirst is false on an empty result, so the loop is skipped.
		if (cursor.moveToFirst()) {
			do {
				MyBookListBean book = new MyBookListBean();
				book.setBook_id(cursor.getString(0));
				book.setTitle(cursor.getString(1));
				book.setAuthor(cursor.getString(2));
				book.setBook_owner_id(cursor.getString(3));
				book.setCover_url(cursor.getString(4));
				book.setPrivacy(cursor.getString(5));
				book.setBook_type(cursor.getString(6));
				book.setEventTime(cursor.getLong(7));
				list.add(book);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		cursor.close();
		db.close();
		
		return list;
	}

	/** 
	  * 修改事件时间
	  * @param book_id 
	  * @param event_time 
	  * @return 更新的行数
	  */ 
	public int updateEventTime(String book_id, long event_time) { 
	    SQLiteDatabase db = myDB.getWritableDatabase(); 
	    ContentValues cv = new ContentValues();
	    cv.put(DB_BOOKLIST_BOOK_EVENT_TIME, event_time); 
	    String where = DB_BOOKLIST_BOOK_ID + " = ?"; 
	    String[] whereValue = {book_id};
	    // Matches every row with this book_id. The count is 0 when the id is not stored and can be
	    // above 1 if the id appears more than once.
	    int update_count = db.update(myDB.getTableName(), cv, where, whereValue);
	    db.close(); 
	    
	    Log.d(BookShelfAcitivty.class.getSimpleName(), "Wren update event time:" + book_id + " time: " + event_time + " update count: " + update_count);
	    return update_count;
	 } 
	
	public int delete(String book_id) {
		SQLiteDatabase db = myDB.getWritableDatabase();
		String where = DB_BOOKLIST_BOOK_ID + " = ?"; 
		String[] whereValue = { book_id };
		// Returns the number of rows removed, or 0 when no row has this id.
		int result = db.delete(myDB.getTableName(), where, whereValue);
		db.close();
		return result;
	}

	public void deleteAllRows() {
		SQLiteDatabase db = myDB.getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete(myDB.getTableName(), null, null);
		db.close();
	}

	public void closeDB() {
		myDB.close();
	}
}

/*
 * Empties five local tables, one method per table, by calling deleteAllRows on the matching
 * manipulator. The downloaded-book and MyBookList tables go through the shared instances from
 * getDBManipulator. The reading progress, highlight and bookmark tables get a new manipulator on
 * each call. Only rows are removed here; the tables themselves stay.
 */
package com.jalnovel.puppy.android.util;

import android.content.Context;

public class DBUtil
{
    private DBUtil()
    {
    }


    public static void resetReadingProgressDB(Context context)
    {
        ReadingProgressDBManipulator dbm = new ReadingProgressDBManipulator(context);
        dbm.deleteAllRows();
    }

    public static void resetDownloadedBooksDB(Context context)
    {
        DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(context);
        dbm.deleteAllRows();
    }

    public static void resetPurchasedBooksDB(Context context)
    {
        MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(context);
        dbm.deleteAllRows();
    }

    public static void resetHighlightDB(Context context)
    {
        HighlightDBManipulator dbm = new HighlightDBManipulator(context);
        dbm.deleteAllRows();
    }

    public static void resetBookmarkDB(Context context)
    {
        BookmarkDBManipulator dbm = new BookmarkDBManipulator(context);
        dbm.deleteAllRows();
    }
}

/*
 * Replaces the stored book list with the given one: the shared manipulator empties the table and
 * then inserts the new beans in their list order.
 */
package com.jalnovel.puppy.android.util;

import android.app.Activity;

import com.jalnovel.puppy.android.model.MyBookListBean;

import java.util.List;

public class MyBookListDBUtil {

	public static void overwriteMyBookListDB(Activity activity, List<MyBookListBean> my_book_list){
		MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(activity);
		dbm.deleteAllRows();
		dbm.batch_insert(my_book_list);
	}
	
}

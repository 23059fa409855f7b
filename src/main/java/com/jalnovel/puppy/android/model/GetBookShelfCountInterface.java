/*
 * Callback that receives an int count when a book shelf count task finishes.
 */
package com.jalnovel.puppy.android.model;

public interface GetBookShelfCountInterface {
	public void onTaskDone_getBookShelfCount(int count);
}

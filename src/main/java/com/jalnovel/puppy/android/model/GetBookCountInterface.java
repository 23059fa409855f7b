/*
 * Callback that receives a BookStatisticBean when a book count task finishes.
 */
package com.jalnovel.puppy.android.model;

public interface GetBookCountInterface {
	public void onTaskDone_GetTodayBookCount(BookStatisticBean book_statistic_bean);
}

package com.jalnovel.puppy.android.model;

/**
 * Callbacks for refreshing a product row and for loading more items into it.
 */
public interface FetchProductRowInterface {
	//call back functions for when the book list has been fetched
	public int onTaskDone_GetBookList_refresh(GetBookListResponseBean result, String category_catalog);

	public void onTaskDone_GetBookList_loadmore(GetBookListResponseBean result);
}

/*
 * Callback that receives a fetched list of ProductBean along with a category string.
 */
package com.jalnovel.puppy.android.model;

import java.util.List;

public interface FetchBooksInterface {
	void onFetchBookListDone(List<ProductBean> result, String category_string);
}

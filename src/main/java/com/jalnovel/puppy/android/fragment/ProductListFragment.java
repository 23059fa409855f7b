/*
 * Holds paging state for product lists: the next offset, the page length, the pending task, and
 * the request body builder.
 */
package com.jalnovel.puppy.android.fragment;

import android.support.v4.app.Fragment;

import com.jalnovel.puppy.android.task.GetBookListTask;

public class ProductListFragment extends Fragment {
    protected int product_offset = 0;
    protected int product_length = 30;

    protected GetBookListTask hbrft = null;

    /**
     * Example: offset 30, length 30 gives offset "30", length "30", category "0"; numbers are sent
     * quoted.
     */
    protected String genParam(int offset, int length, String sorting_key) {
        return "{\"offset\":\"" + offset + "\"," +
                "\"length\":\"" + length + "\"," +
                "\"category\":\"0\"," +
                "\"sorting\":\"" + sorting_key +"\"}";
    }


}

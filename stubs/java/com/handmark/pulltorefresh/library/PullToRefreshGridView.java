// A small stand-in for the pull-to-refresh library of this package, written from its callers in
// the app: a GridView made from the same XML attributes, with pull to refresh and a call when the
// last item comes into view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible;
	private int mLastTotal = -1;

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gv = new GridView(context, attrs);
		gv.setId(View.NO_ID);
		// The wrapper alone is shown and hidden.
		gv.setVisibility(View.VISIBLE);
		// GridView also calls onScroll after each layout, so new data that fits on screen counts.
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int total) {
				onGridScroll(first, visibleCount, total);
			}
		});
		return gv;
	}

	/** Calls the listener when the last item comes into view, or the list grew while it shows. */
	private void onGridScroll(int first, int visibleCount, int total) {
		boolean atEnd = total > 0 && first + visibleCount >= total;
		if (atEnd && (!mLastItemVisible || total != mLastTotal)
				&& mOnLastItemVisibleListener != null) {
			mLastTotal = total;
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		mLastItemVisible = atEnd;
	}

	@Override
	protected boolean isReadyForPull() {
		GridView gv = mRefreshableView;
		if (gv.getCount() == 0 || gv.getChildCount() == 0) {
			return true;
		}
		return gv.getFirstVisiblePosition() == 0
				&& gv.getChildAt(0).getTop() >= gv.getPaddingTop();
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setNumColumn(int numColumns) {
		mRefreshableView.setNumColumns(numColumns);
	}
}

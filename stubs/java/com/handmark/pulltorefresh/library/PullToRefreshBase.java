// A small stand-in for the pull-to-refresh library of this package, written from its callers in
// the app: a vertical box with a status line over one scrolling view. A downward drag while the
// view is at its top calls the refresh listener; onRefreshComplete ends the refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	protected final T mRefreshableView;
	private final TextView mHeader;
	private final int mTouchSlop;
	private final float mPullDistance;
	private OnRefreshListener<T> mOnRefreshListener;
	private float mStartY = -1;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = 60 * getResources().getDisplayMetrics().density;
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, 8, 0, 8);
		mHeader.setText("更新中...");
		mHeader.setVisibility(GONE);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first row from the top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = !mRefreshing && isReadyForPull() ? ev.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			return mStartY >= 0 && ev.getY() - mStartY > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = !mRefreshing && isReadyForPull() ? ev.getY() : -1;
			return mStartY >= 0;
		case MotionEvent.ACTION_UP:
			if (mStartY >= 0 && ev.getY() - mStartY > mPullDistance && !mRefreshing) {
				mRefreshing = true;
				mHeader.setVisibility(VISIBLE);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			}
			mStartY = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			return true;
		default:
			return mStartY >= 0;
		}
	}
}

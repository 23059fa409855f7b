package com.jalnovel.puppy.android.model;

/**
 * Listener for the swipe-to-refresh gesture in the main fragment.
 */
public interface MainFragmentOnRefreshListenerInterface {
	// is executed when the user makes swipe to refresh gesture
	public void onRefresh();
}

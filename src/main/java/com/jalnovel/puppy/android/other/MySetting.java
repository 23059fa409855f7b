package com.jalnovel.puppy.android.other;

public class MySetting {
	// private constructor to prevent instantiation
	private MySetting() {
	}

	/**
	 * This flag is separate from JalnovelConstants.DEBUG_MODE.
	 */
	public final static boolean DEBUG = true;
	public final static int READER_CANVAS_TOP_BOTTOM_PADDING = 50;
	public final static int READER_CANVAS_LEFT_RIGHT_PADDING = 50;
	
	public final static int HIGHLIGHT_GESTURE_ACTIVATE_TIME = 500; // ms
}

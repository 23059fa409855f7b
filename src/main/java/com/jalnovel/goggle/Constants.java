package com.jalnovel.goggle;

/**
 * Preference keys, all stored in the "jalnovel_goggle" preferences file. The class cannot be
 * instantiated.
 */
public class Constants {
	
	private Constants() { }
	
	public static final String SHARED_PREF_GOGGLE_IS_ON = "shared_pref_goggle_on";
	public static final String SHARED_PREF_GOGGLE_COLOR = "shared_pref_goggle_color";
	public static final String SHARED_PREF_ALPHA_SEEK_BAR_VALUE = "shared_pref_alpha_seek_bar_value";

	
}

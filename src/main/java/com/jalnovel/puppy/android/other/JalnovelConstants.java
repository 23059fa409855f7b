/*
 * Holds compile-time constants shared across the app: string keys, book-type labels, format codes
 * and flags. The class cannot be instantiated.
 */
package com.jalnovel.puppy.android.other;

public class JalnovelConstants {

	// private constructor to prevent instantiation
	private JalnovelConstants() {
	}

	/**
	 * As a static final primitive, this is inlined into the classes that read it, so changing it
	 * needs those classes recompiled.
	 */
	public final static boolean DEBUG_MODE = false;
	
	public static final String SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT = "SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT";
	
	/**
	 * These labels are the exact strings SyncBookResponseBean stores as a book's type, so renaming
	 * them breaks comparisons against parsed books.
	 */
	public static final String BOOK_TYPE_TXT = "txt";
	public static final String BOOK_TYPE_OTHER = "other";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Each key's string value, not its field name, is what gets stored, so changing a value
	 * orphans data saved under the old one.
	 */
	public static final String SHARED_PREF_ACCESS_TOKEN = "shared_pref_access_token";
	public static final String SHARED_PREF_CHAPTER_LENGTH_CODE = "shared_pref_chapter_length";
	public static final String SHARED_PREF_DEVICE_GCM_REG_ID = "shared_pref_device_gcm_reg_id";
	public static final String SHARED_PREF_LOCAL_STORAGE_FOLDER_PATH = "s_f_LOCAL_STORAGE_FOLDER_PATH";
	public static final String SHARED_PREF_READER_COLOR_THEME_INT = "shared_pref_reader_color_theme_int";
	public static final String SHARED_PREF_READER_TEXT_SIZE = "shared_pref_reader_text_size";
	public static final String SHARED_PREF_SHOW_INSTRUCTION = "shared_pref_show_instruction";
	public static final String SHARED_PREF_READER_GOGGLE = "shared_pref_reader_goggle";
	public static final String SHARED_PREF_PRODUCT_LIST_TYPE = "SHARED_PREF_PRODUCT_LIST_TYPE";
	public static final String SHARED_PREF_BOOK_SHELF_LIST_TYPE = "SHARED_PREF_BOOK_SHELF_LIST_TYPE";

	/**
	 * These are two adjacent int codes; nothing here shows their meaning, so keep them distinct.
	 */
	public final static int BOOK_FORMAT_V1 = 998;
	public final static int BOOK_FORMAT_V2 = 999;
	
	public static final String SHARED_PREF_USER_NAME = "shared_pref_user_name";
	public static final String SHARED_PREF_USER_NICKNAME = "shared_pref_user_nickname";
	public static final String SHARED_PREF_USER_LEVEL = "shared_pref_user_level";	
	
	/**
	 * The version text is part of the key string itself, so editing it produces a new, unused key.
	 */
	public static final String FORCE_LOGIN_SINCE_THIS_VERSION = "FORCE_LOGIN_SINCE_THIS_VERSION_0.9.356";
}

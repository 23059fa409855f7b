/*
 * Provides typed get and store helpers over one private preference file, plus a JSON backup of
 * five fixed reader settings. getJSON reads those five values under their preference keys and
 * writes them under shorter JSON names. restoreJSON reads those names back and writes the values
 * to the same preference keys, so each method undoes the other. Stores use commit, which writes
 * before it returns.
 */
package com.jalnovel.puppy.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefUtil {
	
	/**
	 * JSON field names shared by getJSON and restoreJSON; the preference keys they map to are
	 * written inline in those two methods.
	 */
	private static String ch_length_code_key = "ch_length_code";
	 
	private static String color_theme_key = "color_theme";
		
	private static String reader_guide_key = "reader_guide";
	
	private static String main_screen_agreement_key = "main_screen_agreement";
	
	private static String product_list_type_key = "product_list_type";
	private SharedPrefUtil(){
		
	}
	
	/**
	 * Every helper opens the same named file in private mode, so all callers in the app share one
	 * set of keys; the result of commit is discarded.
	 */
	public static void storeSetting_boolean( Context context, String key, boolean value ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean( key, value );
	    e.commit();
	}
	
	public static void storeSetting_string( Context context, String key, String value ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString( key, value );
	    e.commit();
	}
	
	/**
	 * Each getter returns defValue when the key has never been stored.
	 */
	public static boolean getSetting_boolean( Context context, String key, boolean defValue ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		return prefs.getBoolean( key, defValue );
	}
	
	public static String getSetting_string( Context context, String key, String defValue ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		return prefs.getString( key, defValue );
	}
	
	public static void storeSetting_int( Context context, String key, int value ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt( key, value );
	    e.commit();
	}
	
	public static int getSetting_int( Context context, String key, int defValue ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		return prefs.getInt( key, defValue );
	}
	
	public static String getJSON( Context context ){
		SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
		// Defaults apply to settings never stored, 0 for the three ints and true for the two
		// flags, so the output always has all five fields.
		int ch_length_code_value = prefs.getInt("shared_pref_chapter_length", 0);
		int reader_color_theme_choice = prefs.getInt("shared_pref_reader_color_theme_int", 0);
		boolean reader_guide_value = prefs.getBoolean("shared_pref_show_instruction", true);
		boolean main_screen_agreement_value =  prefs.getBoolean("SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT", true);
		int product_list_type_value = prefs.getInt("SHARED_PREF_PRODUCT_LIST_TYPE", 0);
		JSONObject jo = new JSONObject();
		// Returned as null if any put throws JSONException.
		String s = null;
		try {
			jo.put(ch_length_code_key, ch_length_code_value);
			jo.put(color_theme_key, reader_color_theme_choice);
			jo.put(reader_guide_key, reader_guide_value);
			jo.put(main_screen_agreement_key, main_screen_agreement_value);
			jo.put(product_list_type_key, product_list_type_value);
			s = jo.toString();
		} catch ( JSONException e ) {
		}
		return s;
	}
	
	/**
	 * Every field except the color theme is required. If one is missing or has the wrong type,
	 * getInt or getBoolean throws JSONException, which is caught below, and nothing is written. A
	 * missing or unreadable color theme becomes 0 instead; for example, a backup without
	 * color_theme restores the theme as 0.
	 */
	public static void restoreJSON( Context context, String jsonString ){
		
		JSONObject jo;
		try {
			jo = new JSONObject(jsonString);
			
			int ch_length_code_value = jo.getInt(ch_length_code_key);
			int color_theme_value = 0;
			if ( jo.has(color_theme_key) ){
				try {
						color_theme_value = jo.getInt(color_theme_key);
				} catch ( Exception e ){
					
				}
			}
			boolean reader_guide_value =  jo.getBoolean(reader_guide_key);
			boolean main_screen_agreement_value =  jo.getBoolean(main_screen_agreement_key);
			int product_list_type_value = jo.getInt(product_list_type_key);
			
			// The editor is created and committed only after all five fields have been read, so a
			// backup that fails to parse changes no setting.
			SharedPreferences prefs = context.getSharedPreferences("puppy_user", Activity.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("shared_pref_chapter_length", ch_length_code_value );
			e.putInt("shared_pref_reader_color_theme_int", color_theme_value);
			e.putBoolean("shared_pref_show_instruction", reader_guide_value );
			e.putBoolean("SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT", main_screen_agreement_value );
			e.putInt("SHARED_PREF_PRODUCT_LIST_TYPE", product_list_type_value ) ;
		    e.commit();
		} catch (JSONException e) {
			
		}
	    
	}
}

/*
 * Keeps one lazily created instance with a public baseUrl and builds cutting-service URLs by
 * appending fixed paths to it. It also serialises the request body for a cutting task. URLs are
 * built fresh on each call, so callers must assign baseUrl before asking for them.
 */
package com.jalnovel.puppy.android.other;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//please use singleton design pattern
public class Cutting_API_URL {

	private Cutting_API_URL(){
		// baseUrl stays "-1" until a caller assigns it. This URL set is separate from
		// Jalnovel_API_URL's.
		baseUrl = "-1";
	}
	private static Cutting_API_URL instance = null;
	
	/**
	 * The constructor overwrites this initial "" with "-1".
	 */
	public String baseUrl = "";
	
	public static Cutting_API_URL getInstance(){
		if (instance == null){
			instance = new Cutting_API_URL();
		}
		return instance;
	}
	public String get_CUTTING_URL(){
		// With baseUrl unset, this returns "-1/pus/services/PVExtractByUrl".
		String url = baseUrl;
		url+="/pus/services/PVExtractByUrl";
		return url;
	}
	
	public String get_GET_CUTTING_LIST(){
		String url = baseUrl;
		url+="/pus/services/getCuttingList";
		return url;
	}
	
	/**
	 * If a put throws, the object filled so far is still returned as JSON text.
	 */
	public String genCuttingTaskParam(String accessToken,String url,String name){
		JSONObject jo = new JSONObject();
		try {
			jo.put("accessToken", accessToken);
			jo.put("url", url);
			//user name
			jo.put("ownerDisplayName", name);
			// The source is always the literal "Android", whatever the caller passes.
			jo.put("source", "Android");
		} catch (JSONException e) {
			Log.e("Error", "Gen CuttingTask Param Error");
		}
		return jo.toString();
	}
	
}

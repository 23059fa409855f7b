/*
 * Reads a JSON response object into a result code and, from its optional "data" object, an owner
 * UID, an access token and an expiry date string. Two more strings are not parsed and can only be
 * set afterwards by a caller.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponseBean {
	/**
	 * Stays -1 if parsing fails; resultCode is read first and is required, so when it is missing
	 * every field keeps its default.
	 */
	private int resultCode = -1;
	private String uid = "";
	private String accessToken = "";
	private String expireDate = "";
	private String account = "";
	private int userLevel = 400;

	/**
	 * Null until a caller sets them; the constructor never fills these two.
	 */
	String user_setting_json_string = null;
	String gcm_reg_id = null;

	public String getUser_setting_json_string() {
		return user_setting_json_string;
	}

	public void setUser_setting_json_string(String user_setting_json_string) {
		this.user_setting_json_string = user_setting_json_string;
	}

	public String getGcm_reg_id() {
		return gcm_reg_id;
	}

	public void setGcm_reg_id(String gcm_reg_id) {
		this.gcm_reg_id = gcm_reg_id;
	}

	public RegisterResponseBean(JSONObject jsonObject) {
		try {

			resultCode = jsonObject.getInt("resultCode");
			// A missing "data" object is not an error: the UID, token and expiry date stay empty
			// strings, and each inner key is optional in the same way.
			if (jsonObject.has("data")) {
				JSONObject data = jsonObject.getJSONObject("data");

				if (data.has("ownerUid")) {
					uid = data.getString("ownerUid");
				}
				if (data.has("accessToken")) {
					accessToken = data.getString("accessToken");
				}

				if (data.has("expireDate")) {
					expireDate = data.getString("expireDate");
				}

			}
		} catch (JSONException e) {
			Log.e("JSON Parsing Error", "RegisterResponseBean: " + e.getMessage());
		}

	}

	public String getExpireDate() {
		return expireDate;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getUid() {
		return uid;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public int getUserLevel() {
		return userLevel;
	}

}

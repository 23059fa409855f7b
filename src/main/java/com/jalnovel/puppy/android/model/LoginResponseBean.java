/*
 * Parses a login JSON object, reading the token and profile fields only when resultCode is 200.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseBean {
	/**
	 * Stays -1 when resultCode itself is missing or not an int.
	 */
	int resultCode = -1;
	String uid = "";
	String account = "";
	String accessToken = "";
	String nickname = "";
	/**
	 * Keeps 400 when the profile has no level key.
	 */
	int userLevel = 400;
	/**
	 * Neither this nor gcm_reg_id comes from the JSON; both stay null until their setters are
	 * called.
	 */
	String user_setting_json_string = null;
	String gcm_reg_id = null;
	
	public LoginResponseBean(JSONObject jsonObject){
		
		try{
			resultCode = jsonObject.getInt("resultCode");
			// if 200 means success
			if(resultCode == 200){
				JSONObject data = jsonObject.getJSONObject("data");
				// accessToken is read before profile, so a missing profile or ownerUid leaves the
				// token set while uid, account and nickname stay empty.
				accessToken = data.getString("accessToken");
				JSONObject profile = data.getJSONObject("profile");
				uid = profile.getString("ownerUid");
				account = profile.getString("account");
				nickname = profile.getString("nickname");
				
				if(profile.has("level")){
					userLevel = profile.getInt("level");
				}
			}
			
		}catch(JSONException e){
			Log.e("JSON Parsing Error",  "LoginResponseBean: " + e.getMessage());
			
		}
		
	}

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

	public String getAccount() {
		return account;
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
	
	public String getNickname() {
		return nickname;
	}
	
	public int getUserLevel() {
		return userLevel;
	}
	
}

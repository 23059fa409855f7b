/*
 * Holds one cutting entry read from a JSON object: title, source, creation time, description, URL,
 * ID, count and cutter name. The no-arg constructor leaves every field at its default.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CuttingBean {
	String title = "";
	String source = "";
	long create_time = 0;
	String description = "";
	String url = "";
	String cutting_id = "";
	
	long cutting_count = 0;
	String cutter_name = "";
	
	public CuttingBean(){
		
	}
	
	public CuttingBean(JSONObject jo){
		// Keys are read in order and each is optional. A JSONException, such as from a non-numeric
		// createdate, stops the rest, so later keys keep their defaults while earlier ones are
		// already set; the error is only logged.
		try{
			  if(jo.has("ref")){
				  url = jo.getString("ref");
			  }
			  if(jo.has("name")){
				  title = jo.getString("name");
			  }
			  if(jo.has("createdate")){
				  create_time = jo.getLong("createdate");
			  }
			  if(jo.has("metaSite")){
				  source = jo.getString("metaSite");
			  }
			  if(jo.has("bookId")){
				  cutting_id= jo.getString("bookId");
			  }
			  if(jo.has("intro")){
				  description = jo.getString("intro");
			  }
			  if(jo.has("cuttingCnt")){
				  cutting_count = jo.getLong("cuttingCnt");
			  }
			  if(jo.has("cutterDisplayName")){
				  cutter_name = jo.getString("cutterDisplayName");
			  }
		  }catch(JSONException e){
			  Log.e("JSON Parsing Error",  "CuttingBean: " + e.getMessage());
		  }
	}
	
	public long getCutting_count() {
		return cutting_count;
	}
	
	public String getCutter_name() {
		return cutter_name;
	}
	
	public String getTitle() {
		return title;
	}
	public long getCreate_time() {
		return create_time;
	}
	public String getDescription() {
		return description;
	}
	public String getUrl() {
		return url;
	}
	public String getCutting_id() {
		return cutting_id;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The only setter, so the ID can be overwritten after parsing.
	 */
	public void setCutting_id(String cutting_id) {
		this.cutting_id = cutting_id;
	}
	

}

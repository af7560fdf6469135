/*
 * Gathers the string extras "method", "yid", "uid", "vid" and "rid" from an Intent into one JSON
 * object. It passes that object to native code only when "method" was present.
 */
package com.obririx.cocos2d.plugin.SchemeHelper;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeHelper {
	
	private static native void setScheme(String param);
	
	public static void setScheme(Intent intent){
		try {
			
			JSONObject schemeJson = new JSONObject();
			for(String key :keyList){
				String param = intent.getStringExtra(key);
				if(param != null){
					schemeJson.put(key, param);
					Log.e("scheme", key+":"+param);
				}
			}
			// get throws JSONException when "method" was not collected, and the catch below
			// absorbs it, so the native call is skipped.
			if(schemeJson.get(keyList[0]) != null){
				setScheme(schemeJson.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static final String[] keyList = new String[]{"method","yid","uid","vid","rid"};

}

// Stand-in for SmartBeat (a crash-report service): com.smrtbeat.SmartBeat.
// Reports nothing; keeps what it is given in static fields.
package com.smrtbeat;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmartBeat {
	public static boolean logCatEnabled = false;
	public static String userId = null;
	public static final Map<String, String> extraData = new LinkedHashMap<String, String>();
	public static final List<String> breadcrumbs = new ArrayList<String>();
	public static Activity resumedActivity = null;
	public static Activity pausedActivity = null;

	public static void enableLogCat() {
		logCatEnabled = true;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void addExtraData(String key, String value) {
		extraData.put(key, value);
	}

	public static void leaveBreadcrumbs(String breadcrumb) {
		breadcrumbs.add(breadcrumb);
	}

	public static void notifyOnResume(Activity activity) {
		resumedActivity = activity;
	}

	public static void notifyOnPause(Activity activity) {
		pausedActivity = activity;
	}
}

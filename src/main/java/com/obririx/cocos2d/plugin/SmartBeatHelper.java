/*
 * Exposes static pass-through calls to the SmartBeat class, with arguments forwarded unchanged;
 * getApiKey is implemented in native code.
 */
package com.obririx.cocos2d.plugin;

import com.smrtbeat.SmartBeat;

public class SmartBeatHelper {
	public static void enableLogCat() {
		SmartBeat.enableLogCat();
	}

	public static void setUserId(String user_id) {
		SmartBeat.setUserId(user_id);
	}

	public static void addExtraData(String group_name, String user_id) {
		SmartBeat.addExtraData(group_name, user_id);
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		SmartBeat.leaveBreadcrumbs(breadcrumb);
	}

	public static native String getApiKey();
}

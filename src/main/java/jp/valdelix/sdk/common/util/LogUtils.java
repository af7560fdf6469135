package jp.valdelix.sdk.common.util;

import android.util.Log;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * SDK log output through android.util.Log; prints only while ValdelixSettings.isDebug() is true.
 */
public final class LogUtils {

	private static final String TAG = "ValdelixSDK";

	private LogUtils() {
	}

	public static void debug(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (ValdelixSettings.isDebug()) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void printStackTrace(Throwable t) {
		if (t != null && ValdelixSettings.isDebug()) {
			Log.d(TAG, String.valueOf(t), t);
		}
	}
}

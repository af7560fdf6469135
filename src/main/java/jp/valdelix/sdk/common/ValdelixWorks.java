package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Work data of one SDK core: its SharedPreferences and its banner-status cache (per AdModel
 * value). The request-code generator is shared by all cores.
 */
public class ValdelixWorks {

	/** Default request-code range; codes stay within 16 bits, as startActivityForResult needs. */
	private static int requestCodeMin = 10000;
	/**
	 * Example: 10000 to 19999 gives 10000 codes. After 19999 the next is 10000, so a code is
	 * reused after 10000 requests.
	 */
	private static int requestCodeMax = 19999;
	private static int requestCode = requestCodeMin;

	private SharedPreferences sharedPreferences = null;
	/**
	 * These maps are keyed by AdModel.getValue(), not by the enum.
	 */
	private final Map<Integer, Integer> bannerDisplayStatus = new HashMap<Integer, Integer>();
	private final Map<Integer, Date> bannerExpireDateTime = new HashMap<Integer, Date>();

	public ValdelixWorks() {
	}

	/**
	 * Returns the next request code and advances; after the maximum it starts again at the
	 * minimum.
	 */
	public static synchronized int getRequestCode() {
		int code = requestCode;
		// A code set above max is handed out once, and the cycle then wraps to min. A code below
		// min counts up into the range.
		requestCode = (code >= requestCodeMax) ? requestCodeMin : code + 1;
		return code;
	}

	/** Sets the next request code. */
	public static synchronized void setRequestCode(int rcode) {
		// There is no range check: an out-of-range value is returned as it is on the next call.
		requestCode = rcode;
	}

	/** Sets the range [min, max] codes cycle in; the next code moves to min when it lies outside it. */
	public static synchronized void setRequestCodeRange(int min, int max) {
		requestCodeMin = min;
		requestCodeMax = max;
		// The next code is kept when it already lies in the new range, so changing the range does
		// not restart a running cycle.
		if (requestCode < min || requestCode > max) {
			requestCode = min;
		}
	}

	/** May be null (before ValdelixSettings.init); the accessors then do nothing. */
	public void setSharedPreferences(SharedPreferences prefs) {
		this.sharedPreferences = prefs;
	}

	public SharedPreferences getSharedPreferences() {
		return this.sharedPreferences;
	}

	/** The key is used as given; null when missing. */
	public String getSharedPrefs(String key) {
		if (sharedPreferences == null) {
			return null;
		}
		return sharedPreferences.getString(key, null);
	}

	public void putSharedPrefs(String key, String value) {
		if (sharedPreferences == null) {
			return;
		}
		// commit() writes to storage before returning, so each put costs a write on the calling
		// thread.
		sharedPreferences.edit().putString(key, value).commit();
	}

	public void putSharedPrefs(String key, boolean value) {
		if (sharedPreferences == null) {
			return;
		}
		sharedPreferences.edit().putBoolean(key, value).commit();
	}

	public void delSharedPrefs(String key) {
		if (sharedPreferences == null) {
			return;
		}
		sharedPreferences.edit().remove(key).commit();
	}

	/** null when unset or cleared. */
	public synchronized Date getBannerExpireDateTime(int adModelValue) {
		return bannerExpireDateTime.get(adModelValue);
	}

	public synchronized void setBannerExpireDateTime(int adModelValue, Date date) {
		if (date == null) {
			bannerExpireDateTime.remove(adModelValue);
		} else {
			bannerExpireDateTime.put(adModelValue, date);
		}
	}

	/** 0 when unset. */
	public synchronized int getBannerDisplayStatus(int adModelValue) {
		Integer status = bannerDisplayStatus.get(adModelValue);
		// 0 is the same value as BANNER_DISPLAY_OFF, so an unset model counts as not displayed.
		return (status == null) ? 0 : status;
	}

	public synchronized void setBannerDisplayStatus(int adModelValue, int status) {
		bannerDisplayStatus.put(adModelValue, status);
	}

	public synchronized void clearBannerDisplayStatus() {
		bannerDisplayStatus.clear();
	}

	public synchronized void clearBannerExpireDateTime() {
		bannerExpireDateTime.clear();
	}
}

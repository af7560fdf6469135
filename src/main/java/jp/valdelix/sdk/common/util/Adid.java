package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * Install attribution kept in the preferences of one SDK type: when the user leaves an ad for the
 * store, the referring ad is kept here, and the install registration later sends it and then
 * deletes it.
 */
public class Adid {

	private static final String KEY_AD_ID_FROM = "AdidAdIdFrom";
	private static final String KEY_AD_TYPE = "AdidAdType";

	private final SdkType sdkType;

	public Adid(SdkType sdkType) {
		this.sdkType = sdkType;
	}

	/**
	 * handler.onSuccess gets String[]{adIdFrom, adType}, or null when nothing is kept.
	 */
	public void getAdId(ValdelixNetworkHandler handler) {
		SharedPreferences sp = Utils.getSDKSharedPreferences(sdkType);
		String adIdFrom = (sp == null) ? null : sp.getString(KEY_AD_ID_FROM, null);
		String adType = (sp == null) ? null : sp.getString(KEY_AD_TYPE, null);
		if (handler != null) {
			handler.onSuccess((adIdFrom == null && adType == null) ? null : new String[] { adIdFrom, adType });
		}
	}

	/**
	 * Keeps the conversion, replacing any kept before. Null values are kept as absent; the install
	 * registration sends only the ad id and its type.
	 */
	public void writeAdId(String adIdFrom, String countryCode, String categoryId, String adType) {
		SharedPreferences sp = Utils.getSDKSharedPreferences(sdkType);
		if (sp == null) {
			return;
		}
		sp.edit().putString(KEY_AD_ID_FROM, adIdFrom).putString(KEY_AD_TYPE, adType).commit();
	}

	public void deleteAdId() {
		SharedPreferences sp = Utils.getSDKSharedPreferences(sdkType);
		if (sp == null) {
			return;
		}
		sp.edit().remove(KEY_AD_ID_FROM).remove(KEY_AD_TYPE).commit();
	}
}

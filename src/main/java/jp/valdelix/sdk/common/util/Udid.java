package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * The device's UDID. It is made on the device (a random UUID) and kept, encrypted, in the
 * SDK_VALDELIX preferences together with the advertising id it belongs to. When the user resets
 * the advertising id, a new UDID is made and ValdelixSettings.isUdidReset becomes true, so the DAU
 * is sent again for the new UDID on the same day.
 */
public class Udid {

	/**
	 * Key for the stored values and also for the key names. Changing it loses the stored UDID, and
	 * the next call makes a new one.
	 */
	private static final String ENC_KEY = "udid0519";

	/**
	 * Sets the UDID in ValdelixSettings and hands it to handler.onSuccess as a String; fails with
	 * VALDELIX_NEED_TO_INITIALIZE before ValdelixSettings.init. The handler may be null.
	 */
	public static void createUdid(ValdelixNetworkHandler handler) {
		String udid = loadOrMake();
		// Without a handler the UDID is still loaded or made and set in ValdelixSettings.
		if (handler == null) {
			return;
		}
		// Null only when the SDK preferences are not available.
		if (udid == null) {
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		} else {
			handler.onSuccess(udid);
		}
	}

	/**
	 * Synchronized so two first calls cannot each find no UDID and store two different ones.
	 */
	private static synchronized String loadOrMake() {
		SharedPreferences sp = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX);
		if (sp == null) {
			return null;
		}
		// The key names are themselves encrypted. Renaming "udid" or "udid_src" hides the stored
		// values.
		String udidKey = EncryptionUtils.encryptAES128(ENC_KEY, "udid");
		String adIdKey = EncryptionUtils.encryptAES128(ENC_KEY, "udid_src");
		String udid = EncryptionUtils.decryptAES128(ENC_KEY, sp.getString(udidKey, null));
		String keptAdId = EncryptionUtils.decryptAES128(ENC_KEY, sp.getString(adIdKey, null));
		String adId = GoogleAdvertisingId.getAdId();
		// An empty or unknown advertising id never counts as a change, so a failed lookup keeps
		// the UDID.
		boolean adIdChanged = !TextUtils.isEmpty(adId) && !adId.equals(keptAdId);

		// A UDID made while no advertising id was known is kept when the id appears. Only a change
		// from a kept id replaces it.
		if (udid == null || (adIdChanged && keptAdId != null)) {
			// The reset flag is raised only when an existing UDID is replaced, never on the first
			// one.
			if (udid != null) {
				ValdelixSettings.setIsUdidReset(true);
			}
			udid = UUID.randomUUID().toString();
			sp.edit().putString(udidKey, EncryptionUtils.encryptAES128(ENC_KEY, udid))
					.putString(adIdKey, EncryptionUtils.encryptAES128(ENC_KEY, adId)).commit();
		} else if (adIdChanged) {
			// The advertising id became known for a UDID made without one.
			sp.edit().putString(adIdKey, EncryptionUtils.encryptAES128(ENC_KEY, adId)).commit();
		}
		// Set on every call, including when the stored UDID is reused.
		ValdelixSettings.setUdid(udid);
		return udid;
	}
}

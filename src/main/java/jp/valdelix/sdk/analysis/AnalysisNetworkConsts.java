/*
 * Holds the analysis SDK's constants: plain SharedPreferences key names, the SDK type for this
 * module, and the numeric action codes for each kind of event. Each key getter passes one plain
 * name with a fixed second string to EncryptionUtils.encryptAES128 and returns that result.
 * Callers that read or write preferences should use the getters, not the raw constants, so they
 * reach the same entries.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * このクラスには解析SDKの主要な定数が含まれます。
 * 
 */
public class AnalysisNetworkConsts extends ValdelixConstsForSDK {

	/** SharedPreferenceのkeyに使用する定数。登録日。 */
	public static final String ANALYSIS_SHPREF_KEY_REGIST_DATE = "AnRegistDate";

	/** SharedPreferenceのkeyに使用する定数。初回起動。 */
	public static final String ANALYSIS_SHPREF_KEY_FIRST_BOOT = "AnFirstBoot";

	/** The Constant KEY_OF_BROWSER_CONVERSION_FIRST. */
	public static final String KEY_OF_BROWSER_CONVERSION_FIRST = "ValdelixNetwork.BrowserConversionFirst";

	/** The Constant KEY_OF_BROWSER_CONVERSION_VERSION. */
	public static final String KEY_OF_BROWSER_CONVERSION_VERSION = "ValdelixNetwork.BrowserConversionVersion";

	/** The Constant KEY_OF_BROWSER_CONVERSION_IDFA. */
	public static final String KEY_OF_BROWSER_CONVERSION_IDFA = "ValdelixNetwork.BrowserConversionIdfa";

	// 種類
	/** SDKの種類。 */
	public static SdkType sdkType = SdkType.SDK_ANALYSIS;

	/** アクションの種類。 */
	public static enum ActionType {
		FIRST_BOOT(1),
		REGIST_DAU(2),
		REACH_POINT(3),
		REGIST_SHOW(4),
		REGIST_CLICK(5),
		/**
		 * Codes are not contiguous: 6 to 13 are not defined in this enum, so SET_USERID carries
		 * 14, and getCode must not be treated as an ordinal.
		 */
		SET_USERID(14);

		/** The code. */
		private int code;

		/**
		 * コンストラクタ.
		 * 
		 * @param _code
		 *            コード値
		 */
		private ActionType(int _code) {
			this.code = _code;
		}

		/**
		 * コードの取得.
		 * 
		 * @return コード値
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * コードの取得（文字列）.
		 * 
		 * @return コードの文字列
		 */
		public String getCodeString() {
			// Returns the decimal text of the code; for example, REACH_POINT gives "3" and
			// SET_USERID gives "14".
			return String.valueOf(this.code);
		}
	}

	/**
	 * SharedPreference用のキー取得。登録日。
	 * 
	 * @return SharedPreference用のキー。登録日。
	 */
	public static final String getSharedPrefKeyRegistDate() {
		// Recomputed on every call rather than cached; the key used for storage is this return
		// value, not ANALYSIS_SHPREF_KEY_REGIST_DATE itself, and the same holds for the other
		// getters.
		return EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_REGIST_DATE,
				"REGISTDATE");
	}

	/**
	 * SharedPreference用のキー取得。初回起動。
	 * 
	 * @return SharedPreference用のキー。初回起動。
	 */
	public static final String getSharedPrefKeyFirstBoot() {
		return EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_FIRST_BOOT,
				"FIRSTBOOT");
	}

	/**
	 * SharedPreference用のキー取得。
	 * 
	 * @return SharedPreference用のキー。
	 */
	public static final String getSharedKeyOfBrowserConversionFirst() {
		return EncryptionUtils.encryptAES128(KEY_OF_BROWSER_CONVERSION_FIRST,
				"BROWSERCONVERSIONFIRST");
	}

	/**
	 * SharedPreference用のキー取得。
	 * 
	 * @return SharedPreference用のキー。
	 */
	public static final String getSharedKeyOfBrowserConversionVersion() {
		return EncryptionUtils.encryptAES128(
				KEY_OF_BROWSER_CONVERSION_VERSION,
				"BROWSERCONVERSIONVERSION");
	}

	/**
	 * SharedPreference用のキー取得。
	 * 
	 * @return SharedPreference用のキー。
	 */
	public static final String getSharedKeyOfBrowserConversionIdfa() {
		return EncryptionUtils.encryptAES128(KEY_OF_BROWSER_CONVERSION_IDFA,
				"BROWSERCONVERSIONIDFA");
	}
}

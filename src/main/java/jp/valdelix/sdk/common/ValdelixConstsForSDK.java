package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * 各SDK共通の定数。Extended by the per-SDK constant classes, which inherit SdkType.
 */
public class ValdelixConstsForSDK {

	/** SDK固有のID */
	public static final String SDK_NAME = "ValdelixSDK_Android";

	/** Key of the "init" flag from the app setting (SDK_VALDELIX preferences). */
	private final static String initFlgEncKey = "ValdelixInitFlg";

	/**
	 * SDKの種類。The type name is the SharedPreferences file name, a cache-key prefix and an intent
	 * extra, so every name is non-null, unique and must not change.
	 */
	public static enum SdkType {
		/**
		 * The type name is also the stored preferences file name. Renaming it orphans data already
		 * saved.
		 */
		SDK_VALDELIX("ValdelixSDK"),
		SDK_REWARD("ValdelixReward"),
		SDK_RECOMMEND("ValdelixRecommend"),
		SDK_ANALYSIS("ValdelixAnalysis"),
		SDK_UNKNOWN("ValdelixUnknown");

		private final String typeName;

		private SdkType(String _typeName) {
			this.typeName = _typeName;
		}

		public String getTypeName() {
			return this.typeName;
		}
	}

	public static String getSharedPrefKeyInitFlg() {
		// The key is built again on every call from two fixed strings. A stored flag is found
		// again only if this gives the same key each time.
		return EncryptionUtils.encryptAES128(initFlgEncKey, "InitFlg");
	}
}

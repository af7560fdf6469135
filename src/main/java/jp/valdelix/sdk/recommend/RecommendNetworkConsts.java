package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * SharedPreferences key names for the recommend SDK. Each getter builds its key name by running
 * encryptAES128 on a fixed pair of strings.
 */
public class RecommendNetworkConsts extends ValdelixConstsForSDK {
    /**
     * Selects the SDK_RECOMMEND preferences file.
     */
    public static SdkType sdkType = SdkType.SDK_RECOMMEND;

    /**
     * Changing any of these strings, or the second argument in its getter, produces a different
     * key name. Values stored under the old name would then no longer be read.
     */
    public final static String initializeFlgEncKey = "RecommendInitializedFlg";
    public final static String installFlgEncKey = "RecommendInstallFlg";

    /** Key of the (encrypted) initialized flag, a String value. */
    public final static String getSharedPrefKeyInitializeFlg() {
        // Reads and writes must both take the name from this getter so that they meet on the same
        // key.
        return EncryptionUtils.encryptAES128(initializeFlgEncKey, "InitializedFlg");
    }

    /** Key of the install flag, a boolean value. */
    public final static String getSharedPrefKeyInstallFlg() {
        // Uses its own pair of strings, so it never shares a key with the initialized flag.
        return EncryptionUtils.encryptAES128(installFlgEncKey, "InstallFlg");
    }
}

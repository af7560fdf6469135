/*
 * Supplies the reward SDK type and three derived key strings. Each getter runs
 * EncryptionUtils.encryptAES128 on one constant together with a fixed label, recomputing the
 * result on every call.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class RewardNetworkConsts extends ValdelixConstsForSDK {
    public static SdkType sdkType = SdkType.SDK_REWARD;

    public final static String initializeFlgEncKey = "RewardInitializedFlg";
    public final static String campaignFlgEncKey = "RewardCampaignFlg";
    public final static String useFlgKey = "RewardUseFlg";

    public final static String getSharedPrefKeyInitializeFlg() {
        return EncryptionUtils.encryptAES128(initializeFlgEncKey, "InitializedFlg");
    }

    public final static String getSharedPrefKeyCampaingFlg() {
        return EncryptionUtils.encryptAES128(campaignFlgEncKey, "CampaignFlg");
    }

    public final static String getSharedPrefKeyUseFlg() {
        return EncryptionUtils.encryptAES128(useFlgKey, "UseFlg");
    }
}

package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reward SDK core. The status (R10 after the reward login), the app list (R7) and the use flag
 * (from the app setting) and the screen (openAdScreen) come from ValdelixCore; this class adds
 * the all-installed status.
 */
public class RewardNetworkCore extends ValdelixCore {

    public RewardNetworkCore() {
        this._work = new ValdelixWorks();
        this._sdkType = RewardNetworkConsts.sdkType;
        // The preferences are taken once, when the object is built.
        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
    }

    /**
     * SDK初期化。Reward has no registration request of its own: its use flag was already stored by
     * getAppSetting, and its login needs the user id, which the app sets only after initialization.
     * So a use flag of "0" or a missing user id does not fail the SDK's start; getAdStatus checks both.
     * @param handler
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## reward initialize finished. ##########");
        if (handler != null) {
            // The result is the UDID as ValdelixSettings holds it at this moment.
            handler.onSuccess(ValdelixSettings.getUdid());
        }
    }

    /**
     * Fetches the reward app list (R7) into the cache that getAppliList keeps. Whether each app is
     * installed is checked when the status is asked for, so a later install counts at once.
     */
    public void makeInstalledPackagesCache() {
        // Best-effort warm-up: a thrown exception is logged and not passed on.
        try {
            getAppliList(new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onFailure(Throwable t) {
                    LogUtils.printStackTrace(t);
                }
            });
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * all_install_flg = 1 when the reward app list is not empty and every entry's default_package
     * is installed. A failed list request is reported as a failure.
     */
    public void getRewordDisplayStatus(final ValdelixNetworkHandler handler) {
        getAppliList(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                RewardNetwork.RewordDisplayStatus status = new RewardNetwork.RewordDisplayStatus();
                // getAppliList is expected to hand a JSONArray; any other type throws here.
                JSONArray list = (JSONArray) result;
                // An empty list gives 0, not 1. For example, with two apps and only one installed
                // the flag is 0; with both installed it is 1.
                boolean allInstalled = list.length() > 0;
                // Stops at the first entry that is not installed.
                for (int i = 0; i < list.length() && allInstalled; i++) {
                    JSONObject item = list.optJSONObject(i);
                    // An entry that is not a JSON object counts as not installed.
                    allInstalled = item != null && isInstalledAppli(item.optString("default_package", null));
                }
                status.setAllInstallFlg(allInstalled ? 1 : 0);
                // The status is still worked out when there is no handler to receive it.
                if (handler != null) {
                    handler.onSuccess(status);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        });
    }
}

package jp.valdelix.sdk.reward;

import android.app.Activity;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Static entry point for reward ads. Every public method is static and forwards to one shared
 * RewardNetworkCore, so the status cached by getAdStatus is the one openAdScreen sees.
 */
public class RewardNetwork implements Serializable {
    /**
     * The class is Serializable, so it declares a fixed id.
     */
    private static final long serialVersionUID = 1L; // シリアライズ用ID

    /**
     * Created when the class is first used. Every entry point goes through this one instance and
     * its cached status.
     */
    private static RewardNetworkCore coreInstance = new RewardNetworkCore();

    /**
     * Private: the class is used only through its static methods.
     */
    private RewardNetwork() {
    }

    /**
     * リワード広告の画面を開く
     *
     * @param activity Activity
     * @param adRequestCode リクエストコード
     * @param adLocation 広告枠ID
     * @param webViewListener2 Applilinkリスナー
     */
    public static void openAdScreen(Activity activity, String adRequestCode, String adLocation,
            ValdelixWebViewListener2 webViewListener2) {
        // The reward screen is the list (offer wall) screen: AdModel.LIST, the same model
        // getAdStatus uses, so both share one cached status.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(adRequestCode, AdModel.LIST, adLocation,
                                                                               webViewListener2);
        // No handler is passed because this call reports through the container's listener.
        if (Utils.initCheck(null, conttainer)) {
            // The reward screen is always centred vertically.
            coreInstance.openAdScreen(activity, AdModel.LIST, adLocation, AdVerticalAlign.MIDDLE, conttainer);
        }
    }

    /**
     * リワード広告を表示するかの可否を取得。Integer 1 なら表示。
     *
     * @param handler コールバック
     */
    public static void getAdStatus(ValdelixNetworkHandler handler) {
        // Nothing is requested until initCheck passes.
        if (Utils.initCheck(handler)) {
            coreInstance.getAdStatus(AdModel.LIST, handler);
        }
    }

    /**
     * リワード広告枠を表示するためのステータスを取得。成功時は常に RewordDisplayStatus を返す。
     *
     * @param handler コールバック
     */
    public static void getRewordDisplayStatus(ValdelixNetworkHandler handler) {
        // Not tied to AdModel; the result comes only from the app list and the installed packages.
        if (Utils.initCheck(handler)) {
            coreInstance.getRewordDisplayStatus(handler);
        }
    }

    /**
     * all_install_flg is 1 when every app of the reward app list is installed, else 0.
     */
    public static class RewordDisplayStatus {
        /**
         * Stays 0 unless set, so an unfilled status reads as not all installed.
         */
        private int all_install_flg = 0;

        /**
         * Package-private, so only this package creates statuses, filled by RewardNetworkCore.
         */
        RewordDisplayStatus() {
        }

        public int getAllInstallFlg() {
            return all_install_flg;
        }

        public void setAllInstallFlg(int _all_install_flg) {
            all_install_flg = _all_install_flg;
        }
    }
}

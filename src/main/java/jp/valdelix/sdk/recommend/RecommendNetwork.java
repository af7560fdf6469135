/*
 * Static entry points for a recommendation ad SDK. Each public method wraps its listener, request
 * code, model and location in a ValdelixListenerContainer, or takes a ValdelixNetworkHandler. It
 * passes that object through a Utils.initCheck gate and only then forwards to one shared
 * RecommendNetworkCore. Calls that build native views, interstitials, videos or own-ad clicks must
 * also pass Utils.isSupportedAndroidVersion first. Status and count queries return nothing and
 * leave their results to the handler given to the core. When a gate fails, the core is not called.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Although a singleton instance exists, every operation is static and works through coreInstance,
 * so callers never need getInstance to use the API.
 */
public class RecommendNetwork implements Serializable {
    private static final long serialVersionUID = 1L; // シリアライズ用ID

    /**
     * Created eagerly at class load; with the constructor private, this is the only instance.
     */
    private static final RecommendNetwork instance = new RecommendNetwork();

    /**
     * One core shared by every static method and every caller. Any state it keeps, such as the
     * cache that clearAdStatusCache empties, is visible to all of them.
     */
    private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

    /**
     * Returns the eager singleton; it holds no fields of its own, so all behaviour still lives in
     * the static methods.
     */
    public static RecommendNetwork getInstance() {
        return instance;
    }

    private RecommendNetwork() {
    }

    /**
     * 広告枠の一覧画面を開く
     * 
     * @param activity Activity
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     */
    @Deprecated
    public static void openAppList(Activity activity, String adLocation, ValdelixWebViewListener webViewListener) {
        // The container gets no request code and no ad model, even though the core is asked for
        // AdModel.LIST; the list model travels only as a separate argument.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
        if (Utils.initCheck(conttainer)) {
            // The list screen is always vertically centred; callers of this method cannot choose
            // an alignment.
            coreInstance.openAdScreen(activity, AdModel.LIST, adLocation,
                                      AdVerticalAlign.MIDDLE, conttainer);
        }
    }

    /**
     * 広告枠の一覧画面を開く
     * 
     * @param activity Activity
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     */
    public static void openAppList(Activity activity, String adLocation, ValdelixWebViewListener3 webViewListener) {
        // Same as the deprecated overload, but it wraps an ValdelixWebViewListener3 instead.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
        if (Utils.initCheck(conttainer)) {
            coreInstance.openAdScreen(activity, AdModel.LIST, adLocation,
                                      AdVerticalAlign.MIDDLE, conttainer);
        }
    }

    /**
     * 広告枠の画面を開く
     * 
     * @param activity Activity
     * @param adModel 広告画面モデル
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     */
    public static void openAdScreen(Activity activity, AdModel adModel, String adLocation,
            ValdelixWebViewListener webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, adModel, adLocation,
                                                                               webViewListener);
        // Unlike openAppList, this uses the two-argument initCheck with a null first argument. The
        // caller's adModel is both stored in the container and passed to the core separately.
        if (Utils.initCheck(null, conttainer)) {
            coreInstance.openAdScreen(activity, adModel, adLocation, AdVerticalAlign.MIDDLE, conttainer);
        }
    }

    /**
     * 広告枠の画面を開く
     * 
     * @param activity Activity
     * @param adRequestCode リクエストコード
     * @param adModel 広告画面モデル
     * @param adLocation 広告枠ID
     * @param webViewListener2 Applilinkリスナー
     */
    public static void openAdScreen(Activity activity, String adRequestCode, AdModel adModel, String adLocation,
            ValdelixWebViewListener2 webViewListener2) {
        // adRequestCode is carried only inside the container; the core call itself receives no
        // request code argument.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(adRequestCode, adModel, adLocation,
                                                                               webViewListener2);
        if (Utils.initCheck(null, conttainer)) {
            coreInstance.openAdScreen(activity, adModel, adLocation, AdVerticalAlign.MIDDLE, conttainer);
        }
    }

    /**
     * Native UIでバナー広告を表示
     * 
     * @param activity Activity
     * @param parent 広告枠を配置するViewGroup
     * @param margin 広告枠の余白
     * @param adModel 広告画面モデル
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     * @param vAlign 配置位置
     */
    @Deprecated
    public static void openAdArea(Activity activity, ViewGroup parent, Rect margin, AdModel adModel, String adLocation,
                                  AdVerticalAlign vAlign, ValdelixWebViewListener webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, adModel, adLocation,
                                                                               webViewListener);
        // The version check runs first and short-circuits, so on an unsupported Android version
        // initCheck is never reached and the container is not inspected.
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            coreInstance.openAdAreaNative(activity, parent, margin, adModel, adLocation, vAlign, conttainer);
        }
    }

    /**
     * Native UIでバナー広告を表示
     * 
     * @param activity Activity
     * @param parent 広告枠を配置するViewGroup
     * @param adRequestCode リクエストコード
     * @param margin 広告枠の余白
     * @param adModel 広告画面モデル
     * @param adLocation 広告枠ID
     * @param webViewListener2 Applilinkリスナー
     * @param vAlign 配置位置
     */
    public static void openAdArea(Activity activity, ViewGroup parent, String adRequestCode, Rect margin,
            AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixWebViewListener2 webViewListener2) {
        // Here margin and vAlign come from the caller, whereas openAdScreen always centres; both
        // reach the core unchanged.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(adRequestCode, adModel, adLocation,
                                                                               webViewListener2);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            coreInstance.openAdAreaNative(activity, parent, margin, adModel, adLocation, vAlign, conttainer);
        }
    }

    /**
     * 広告枠を閉じる
     * 
     * @param activity Activity
     * @param parent 広告枠が配置してあるViewGroup
     */
    public static void closeAdArea(Activity activity, ViewGroup parent) {
        // Both the web and the native removal paths run on parent, in that order, so the caller
        // need not remember which kind of area it opened.
        if (Utils.initCheck()) {
            coreInstance.closeAdArea(activity, parent);
            coreInstance.closeAdAreaNative(activity, parent);
        }
    }
    
    /**
     * 広告枠の表示非表示を制御
     *
     * @param activity Activity
     * @param parent 広告枠が配置してあるViewGroup
     * @param visible 表示状態 True表示、False非表示
     */
    public static void setAdAreaVisible(Activity activity, ViewGroup parent, boolean visible) {
        // Visibility is changed only after the init check passes; otherwise the core is not called
        // and the area keeps its current state.
        if (Utils.initCheck()) {
        	coreInstance.setAdAreaVisible(activity, parent, visible);
        }
    }

    /**
     * インタースティシャルを開く
     * 
     * @param activity Activity
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     */
    @Deprecated
    public static void openInterstitial(Activity activity, String adLocation, ValdelixWebViewListener webViewListener) {
        // Every interstitial and movie interstitial call in this class passes the same fixed 50 to
        // the core. The two plain overloads also pass a null position, zero length and null
        // alignment, leaving placement to the core.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            coreInstance.openInterstitialNative(activity, adLocation, 50, null, 0, null, conttainer);
        }
    }

    /**
     * インタースティシャルを開く
     * 
     * @param activity Activity
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     */
    public static void openInterstitial(Activity activity, String adLocation, ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            // Same arguments as the deprecated overload; only the listener type stored in the
            // container differs.
            coreInstance.openInterstitialNative(activity, adLocation, 50, null, 0, null, conttainer);
        }
    }

    /**
     * インタースティシャルを開く
     * 
     * @param activity Activity
     * @param adLocation 広告枠ID
     * @param pos 配置場所
     * @param p2Length 長さ
     * @param vAlign 配置位置
     * @param webViewListener Applilinkリスナー
     */
    public static void openInterstitial(Activity activity, String adLocation, Point pos, int p2Length,
            AdVerticalAlign vAlign, ValdelixWebViewListener2 webViewListener) {
        // Placement comes from the caller: pos, p2Length and vAlign reach the core unchanged,
        // while 50 stays fixed as in the other overloads.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            coreInstance.openInterstitialNative(activity, adLocation, 50, pos, p2Length, vAlign, conttainer);
        }
    }

    /**
     * ムービーインタースティシャルを開く
     * 
     * @param activity Activity
     * @param adLocation 広告枠ID
     * @param webViewListener Applilinkリスナー
     */
    public static void openInterstitialMovie(Activity activity, String adLocation,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            // Goes to the core's movie path with the same fixed 50 and no placement arguments.
            coreInstance.openInterstitialMovieNative(activity, adLocation, 50, conttainer);
        }
    }

    /**
     * インタースティシャルを閉じる
     * 
     * @param activity Activity
     */
    public static void closeInterstitial(Activity activity) {
        // Logged before the init check, so the message appears even when nothing is closed.
        LogUtils.debug("### closeInterstitial");
        if (Utils.initCheck()) {
            // Closes the web interstitial and then the native one, covering either kind that may
            // be open.
            coreInstance.closeInterstitial(activity);
            coreInstance.closeInterstitialNative(activity);
        }
    }

    /**
     * 一覧広告を表示するかの可否を取得
     * 
     * @param handler コールバック
     */
    public static void getAppListStatus(ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            // getAdStatus repeats the same initCheck(handler) gate, so on this path the check runs
            // twice before the core is reached.
            getAdStatus(AdModel.LIST, handler);
        }
    }

    /**
     * レコメンド広告を表示するかの可否を取得
     * 
     * @param adModel 広告画面モデル
     * @param handler コールバック
     */
    public static void getAdStatus(AdModel adModel, ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            // The status result is not returned here; any answer reaches the caller only through
            // handler via the core.
            coreInstance.getAdStatus(adModel, handler);
        }
    }

    /**
     * レコメンド広告キャッシュの削除
     */
    public static void clearAdStatusCache() {
        if (Utils.initCheck()) {
            // Empties the cache kept in the shared core, so the next status query from any caller
            // goes back to the core's own lookup.
            coreInstance.clearAdStatusCache();
        }
    }

    /**
     * アプリがインストールされているかの可否を取得
     * 
     * @param packageName 対象のアプリのパッケージ名
     */
    public static boolean isInstalledAppli(String packageName) {
        // A false result means either that the init check failed or that the core reports the
        // package as absent; callers cannot tell these two cases apart.
        return Utils.initCheck() ? coreInstance.isInstalledAppli(packageName) : false;
    }

    /**
     * 未読のレコメンド広告の数を取得
     * 
     * @param adModel 広告画面モデル
     * @param adLocation 広告枠ID
     * @param handler コールバック
     */
    public static void getUnreadCount(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {
        // The count is delivered through handler; this method returns nothing even when the gate
        // passes.
        if (Utils.initCheck(handler)) {
            coreInstance.getUnreadCount(adModel, adLocation, handler);
        }
    }

    /**
     * The handler takes part only in the init check and is not forwarded to the core, which builds
     * its native ad data cache without a callback argument.
     */
    public static void makeNativeAdDataCache(ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            coreInstance.makeNativeAdDataCache();
        }
    }

    /**
     * レコメンド広告枠を表示するためのステータスを取得
     * 
     * @param adModel 広告画面モデル
     * @param adLocation 広告枠ID
     * @param handler コールバック
     */
    public static void getAdDisplayStatus(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            coreInstance.getAdDisplayStatus(adModel, adLocation, handler);
        }
    }

    public static void openVideoView(Activity activity, String announce_ids,
            ValdelixWebViewListener2 webViewListener) {
        // The container carries only the listener, with no request code, model or location; the
        // videos are selected by announce_ids alone.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, null, webViewListener);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            coreInstance.openVideoView(activity, announce_ids, conttainer);
        }
    }

    public static void openVideoActivty(Activity activity, String announce_ids,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, null, webViewListener);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(conttainer)) {
            // Same gating and container as openVideoView, but it uses the core's activity-based
            // video path with its boolean argument fixed to false.
            coreInstance.openVideoActivty(activity, announce_ids, false, conttainer);
        }
    }

    /**
     * 自社広告インプレッション送信
     * 
     * @param adLocation 広告枠ID
     * @param appli_id_to リンク先アプリID
     * @param creativeId クリエイティブID
     */
    public static void showOwnAd(String adLocation, String appli_id_to, String creativeId) {
        // Unlike the touch calls, impressions are forwarded with neither the version check nor the
        // init check.
        coreInstance.showOwnAd(adLocation, appli_id_to, creativeId);
    }

    /**
     * Overload that also hands the ad model to the core; like the one above, it is not gated.
     */
    public static void showOwnAd(String adLocation, AdModel adModel, String appli_id_to, String creativeId) {
        coreInstance.showOwnAd(adLocation, adModel, appli_id_to, creativeId);
    }

    /**
     * 自社広告クリック処理
     * 
     * @param activity アクティビティ
     * @param adLocation 広告枠ID
     * @param appli_id_to リンク先アプリID
     * @param creativeId クリエイティブID
     * @param webViewListener2 Applilinkリスナー
     */
    public static void touchOwnAd(Activity activity, String adLocation, String appli_id_to, String creativeId,
            ValdelixWebViewListener2 webViewListener2) {
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation,
                                                                              webViewListener2);
        // The click path requires both a supported Android version and a passing init check before
        // reaching the core, unlike showOwnAd.
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(container)) {
            coreInstance.touchOwnAd(activity, adLocation, appli_id_to, creativeId, container);
        }
    }

    /**
     * 自社広告クリック処理
     * 
     * @param activity アクティビティ
     * @param adLocation 広告枠ID
     * @param adModel 広告画面モデル
     * @param appli_id_to リンク先アプリID
     * @param creativeId クリエイティブID
     * @param webViewListener2 Applilinkリスナー
     */
    public static void touchOwnAd(Activity activity, String adLocation, AdModel adModel, String appli_id_to,
            String creativeId, ValdelixWebViewListener2 webViewListener2) {
        // Same as the overload above, except that adModel is stored in the container and also
        // passed to the core as its own argument.
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, adModel, adLocation,
                                                                              webViewListener2);
        if (Utils.isSupportedAndroidVersion() && Utils.initCheck(container)) {
            coreInstance.touchOwnAd(activity, adLocation, adModel, appli_id_to, creativeId, container);
        }
    }

    public static void getExternalAdStatus(ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            coreInstance.getExternalAdStatus(handler);
        }
    }

    /**
     * Plain holder of two counters, both 0 until set. The package-private constructor means only
     * code in this package creates instances, while outside callers can read and overwrite both
     * values.
     */
    public static class AdDisplayStatus {
        private int banner_display_status = 0;
        private int unread_count = 0;

        AdDisplayStatus() {
        }

        public int getBannerDisplayStatus() {
            return banner_display_status;
        }

        public void setBannerDisplayStatus(int _banner_display_status) {
            banner_display_status = _banner_display_status;
        }

        public int getUnreadCount() {
            return unread_count;
        }

        public void setUnreadCount(int _unread_count) {
            unread_count = _unread_count;
        }

    }
}

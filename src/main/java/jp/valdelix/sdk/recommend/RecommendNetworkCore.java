/*
 * Handles the network side of the recommend ad SDK. It registers the install once, reads ad
 * status, display data and templates from server endpoints, and opens area, interstitial and video
 * ads on the caller's activity. Most public methods chain callbacks: an initialization check, then
 * a wait for login or for native-ad initialization, then an HTTP request whose JSON becomes a
 * result for the caller's handler or listener container. Many entry points stop early at
 * Utils.initCheck, so initialize must succeed first. The isClosed flag is shared between
 * openAdAreaNative and the two close methods, and impression ids pass from showOwnAd to touchOwnAd
 * through shared preferences.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses _work, _sdkType, getHttpClient and waitForLogin from ValdelixCore. Each instance holds its
 * own preferences binding and its own closed flag, so an open call and its matching close call
 * must go to the same instance for the close to take effect.
 */
public class RecommendNetworkCore extends ValdelixCore {

    //インストール済み一覧のキャッシュキー
    private static final String L7_INSTALLED_ADID_CACHE_KEY = "packageInstalled_L7";

    /**
     * Set true by closeAdAreaNative and closeInterstitialNative, and reset to false when
     * openAdAreaNative starts. openAdAreaNative reads it at three asynchronous points, so a close
     * made while the ad is still loading stops it from appearing. openInterstitialNative and
     * openInterstitialMovieNative never read it.
     */
    private boolean isClosed = false;

    /**
     * Gives the instance a fresh work object bound to the recommend SDK's own shared preferences.
     * Every flag read and write below goes through this _work, so the flags are kept per SDK type.
     */
    public RecommendNetworkCore() {
        this._work = new ValdelixWorks();
        this._sdkType = RecommendNetworkConsts.sdkType;
        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
    }

    /**
     * Returns the decrypted initialized flag. It returns null when Utils.initCheck fails or when
     * no flag was ever stored. The same string key is passed to encryptAES128 in initialize, and
     * the two must match for the stored value to decrypt back to "1".
     */
    public String getInitializeFlg() {
        String encFlg = null;
        String ret = null;
        if (Utils.initCheck()) {
            encFlg = _work.getSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg());
            if (encFlg != null) {
                ret = EncryptionUtils.decryptAES128("RecommendInitializedFlg", encFlg);
            }
        }
        // A null result here makes isInitialized false, which sends initialize down the full
        // server sequence.
        return ret;
    }

    private boolean isInitialized() {
        String initializedFlg = getInitializeFlg();
        // Only the exact decrypted value "1" counts as initialized. A null or any other string
        // makes initialize run the category, country and install steps again.
        return (initializedFlg != null && initializedFlg.equals("1"));
    }

    /**
     * SDK初期化
     * @param handler
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        // This is the last step of the initialize chain. It stores the encrypted initialized flag
        // and hands the UDID to the caller. The full order is getCategoryIdandCountryId, then the
        // install post unless the install flag is already set, then this handler.
        final ValdelixNetworkHandler postInstallFinishHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // The flag is written only after install registration succeeds or is already
                // recorded. A failed install post leaves the SDK uninitialized, so the next
                // initialize call tries the whole sequence again.
                _work.putSharedPrefs(
                        RecommendNetworkConsts.getSharedPrefKeyInitializeFlg(),
                        EncryptionUtils.encryptAES128("RecommendInitializedFlg", "1"));
                LogUtils.debug("########## recommend initialize finished. ##########");
                if (handler != null) {
                    // The success value is the UDID from ValdelixSettings, not the result passed
                    // in. That result is true after an install post and null when the post was
                    // skipped.
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtils.debug("### failed to postInstallApplication.");
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        // Runs after getCategoryIdandCountryId succeeds. Its result must be a String, because it
        // is cast directly for setCountryCode. A different type would throw instead of reaching
        // either branch.
        final ValdelixNetworkHandler getCategoryIdFinishHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // The server's country code is kept for the destination registration.
                ValdelixSettings.setCountryCode((String) result);
                // The install flag is written by postInstallRegist's success path. Once set, later
                // initializations skip the install post even if the initialized flag was lost,
                // and finish as a successful install registration does.
                boolean isInstalled = _work.getSharedPreferences().getBoolean(
                        RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), false);
                if (!isInstalled) {

                    // インストール情報取得・送信
                    postInstallApplication(postInstallFinishHandler);

                } else {
                    // Passes null, which the finish handler ignores. The stored-flag write and the
                    // caller callback then happen exactly as after a fresh registration.
                    postInstallFinishHandler.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failure here ends initialize with no install post and no flag write, so a
                // later call starts again from the category request.
                LogUtils.debug("### failed to get category_id/country_id.");
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        LogUtils.debug("########## recommend initialize started. ##########");
        // The shortcut needs both the stored flag and a UDID in memory. If the flag survives but
        // the UDID is null, the category and country request runs again, and the install post is
        // skipped once the install flag is stored.
        if (isInitialized() && ValdelixSettings.getUdid() != null) {
            LogUtils.debug("########## recommend already initialized. ##########");
            if (handler != null) {
                handler.onSuccess(ValdelixSettings.getUdid());
            }
        } else {
            // The server round trips start here. Each later step is reached only from the success
            // callback of the one before it.
            getCategoryIdandCountryId(getCategoryIdFinishHandler);
        }
    }

    /**
     * Reads the advertising id source through Adid, then posts the install registration. On
     * success it deletes the stored ad id, records the install flag in preferences and reports
     * true to the handler.
     */
    private void postInstallApplication(final ValdelixNetworkHandler handler) {
        ValdelixNetworkHandler adIdGetHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                String adIdFrom = null;
                String adType = null;
                // A null result from getAdId is accepted, and both ad_id_from and ad_type are then
                // sent as null values. A non-null result must be a String array with at least two
                // items: index 0 becomes ad_id_from and index 1 becomes ad_type.
                if (result != null) {
                    String[] adid = (String[]) result;
                    adIdFrom = adid[0];
                    adType = adid[1];
                }
                ValdelixNetworkHandler postInstallHandler = new ValdelixNetworkHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        // The ad id is deleted only after the server accepts the registration. A
                        // failed post never reaches this line, so the ad id stays undeleted.
                        new Adid(_sdkType).deleteAdId();
                        LogUtils.debug("post install regist.");
                        // This boolean is the install flag that initialize reads. Once it is true,
                        // later initializations skip postInstallApplication even when the
                        // encrypted initialized flag is missing.
                        _work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), true);
                        if (handler != null) {
                            handler.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (handler != null) {
                            handler.onFailure(t);
                        }
                    }
                };
                // Registration starts only after the ad id lookup returns. An ad id failure goes
                // straight to the handler without any post.
                postInstallRegist(adIdFrom, adType, postInstallHandler);
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        Adid adid = new Adid(this._sdkType);
        adid.getAdId(adIdGetHandler);
    }

    /**
     * Posts the category id, ad id source, ad type, UDID and the user-agent POST parameters to the
     * L1 install endpoint. Success needs status true and exactly the error_code string compared
     * below. Every other response counts as a failure.
     */
    private void postInstallRegist(String adIdFrom, String adType, final ValdelixNetworkHandler handler) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("category_id", ValdelixSettings.getCategoryId()));
        params.add(new BasicNameValuePair("ad_id_from", adIdFrom));
        params.add(new BasicNameValuePair("ad_type", adType));
        params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
        params.addAll(ValdelixSettings.getUaParamsPOST());
        ValdelixHttpClient client = getHttpClient();
        client.post(ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // Example: status true with error_code "100000000" succeeds. Status true with
                    // any other code, or status false, gives VALDELIX_UNEXPECTED_ERROR. A missing
                    // status or error_code key throws JSONException, which goes to onFailure.
                    if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                        if (handler != null) {
                            handler.onSuccess(true);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(
                                    new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        });
    }

    /**
     * 広告表示（エリア）SDK共通。広告カテゴリ情報から対象広告IDを取得、広告を表示する。
     * @param activity
     * @param parent
     * @param r
     * @param adModel
     * @param adLocation
     * @param vAlign
     * @param container
     */
    public void openAdArea(final Activity activity,
            final ViewGroup parent,
            final Rect r,
            final ValdelixConsts.AdModel adModel,
            final String adLocation,
            final ValdelixConsts.AdVerticalAlign vAlign,
            final ValdelixListenerContainer container) {

        // Stops before any network work when Utils.initCheck rejects the call. The container is
        // handed to initCheck, and nothing further is sent from this method.
        if (!Utils.initCheck(container)) {
            return;
        }
        
        // The activity is needed later for runOnUiThread and as the view's context, so a null
        // activity is rejected before the status request is made.
        if (activity == null) {
            container.OnFailedOpen(
                    ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(),
                    ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(),
                    new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        // 広告取得マスタAPIを実行してから表示
        ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // getAdStatus must report the Integer 1 for the ad to open. Any other value,
                // including another type or null, ends in VALDELIX_NO_AD_CONTENT through
                // OnClosedWithError rather than OnFailedOpen.
                if (result instanceof Integer && (Integer) result == 1) {
                    // 広告を表示。表示時はUIスレッドで実行する。
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Building the view inside the Runnable keeps both construction and
                            // open on the UI thread. Each successful status check creates a new
                            // ValdelixAdViewArea, and no view is reused between calls.
                            ValdelixAdViewArea ava = new ValdelixAdViewArea(activity, _sdkType, container);
                            ava.open(parent, r, adModel, adLocation, vAlign);
                        }
                    });
                } else {
                    if (container != null) {
                        container.OnClosedWithError(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (container != null) {
                    // Network or status errors go to OnFailedOpen with the original throwable, not
                    // to OnClosedWithError.
                    container.OnFailedOpen(t);
                }
            }
        };
        // The caller's adModel is passed to the status check, so it is checked against the same
        // model that will be shown.
        getAdStatus(adModel, getstatHandler);
    }

    /**
     * 広告表示（インタースティシャル）SDK共通。広告カテゴリ情報から対象広告IDを取得、広告を表示する。
     * @param activity
     * @param adLocation
     * @param alpha
     * @param container
     */
    public void openInterstitial(
            final Activity activity,
            final String adLocation,
            final int alpha,
            final ValdelixListenerContainer container) {

        // Same entry gate as openAdArea. Here, though, a null activity is reported with the
        // single-argument OnFailedOpen, and only when the container is non-null.
        if (!Utils.initCheck(container)) {
            return;
        }
        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // 広告取得マスタAPIを実行後に広告情報を実行
        final ValdelixNetworkHandler drawHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // drawInterstitialFlag reports a Boolean that is true only when the L-2 list is
                // non-empty. False, or any non-Boolean result, leads to VALDELIX_NO_AD_CONTENT
                // instead of opening the view.
                if (result instanceof Boolean && (Boolean) result) {
                    // 広告を表示。表示時はUIスレッドで実行する。
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ValdelixAdViewInterstitial avi =
                                    new ValdelixAdViewInterstitial(activity, _sdkType, container);
                            // alpha and adLocation go unchanged to the interstitial view, which is
                            // created fresh on the UI thread for each call.
                            avi.open(alpha, adLocation);
                        }
                    });
                } else {
                    if (container != null) {
                        container.OnClosedWithError(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (container != null) {
                    container.OnFailedOpen(t);
                }
            }
        };

        // 広告取得マスタAPIを実行してから表示
        ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof Integer && (Integer) result == 1) {
                    // There are two gates in series: status 1 from getAdStatus for INTERSTITIAL,
                    // then a non-empty L-2 list. The view opens only when both pass, and either
                    // one failing gives the container the same no-content result.
                    drawInterstitialFlag(adLocation, drawHandler);
                } else {
                    if (container != null) {
                        container.OnClosedWithError(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (container != null) {
                    container.OnFailedOpen(t);
                }
            }
        };
        // The model is fixed to INTERSTITIAL here, unlike openAdArea, which checks the caller's
        // model.
        getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, getstatHandler);
    }

    /**
     * L-2 広告表示フラグの取得、広告情報から広告を表示するかコールバックを呼び分ける
     * @param adLocation
     * @param handler
     */
    public void drawInterstitialFlag(String adLocation, final ValdelixNetworkHandler handler) {

        // Turns the L-2 response into a Boolean. A list with three items gives true and an empty
        // list gives false. A response with no list array gives a JSONException for onFailure.
        ValdelixHttpJsonResponseHandler appIndexJsonHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    JSONArray list = json.getJSONArray("list");
                    if (handler != null) {
                        handler.onSuccess(list.length() > 0);
                    }
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject responseJson) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        // L-2 広告配信API
        ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // Unlike the other login handlers in this class, this one does not inspect the
                // login result value. It sends the L-2 request on any onSuccess call.
                String url = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // is_sdk and test_flg are both sent as "1", and ad_model is fixed to INTERSTITIAL
                // together with the caller's adLocation.
                params.add(new BasicNameValuePair("is_sdk", "1"));
                params.add(new BasicNameValuePair("test_flg", "1"));
                params.add(new BasicNameValuePair("ad_location", adLocation));
                params.add(new BasicNameValuePair("ad_model", ValdelixConsts.AdModel.INTERSTITIAL.getAdModelString()));

                //インストール済みのアプリをチェックし、送る
                List<String> installedAdidList = getInstalledAdidList();

                //インストール済み一覧を付与する。
                Iterator<String> i = installedAdidList.iterator();
                // Each cached ad_id becomes a repeated install_ad_id_list[] parameter, and null or
                // empty ids are skipped. Example: a cached list of "12", "", "34" adds two
                // parameters, for 12 and 34. An absent cache adds none.
                while (i.hasNext()) {
                    String ad_id = i.next();
                    if (ad_id != null && !ad_id.equals("")) {
                        if (params != null) {
                            params.add(new BasicNameValuePair("install_ad_id_list[]", ad_id));
                        }
                    }
                }
                ValdelixHttpClient client = getHttpClient();
                // The request uses GET, so all parameters, including the repeated installed ids,
                // are sent with the request URL.
                client.get(url, params, appIndexJsonHandler);
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        try {
            // An exception thrown while waiting for login is only logged. In that case this method
            // sends the handler no callback of its own.
            waitForLogin(onLoginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * インストール済みのアプリ一覧を取得する。
     */
    public void makeInstalledPackagesCache() {

        // applilist取得のハンドラ
        final ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // Only a JSONArray result rebuilds the installed-app cache. Any other result type
                // leaves the cache as it was. Failures are only logged and never reported to a
                // caller.
                if (result instanceof JSONArray) {
                    JSONArray list = (JSONArray) result;
                    makeInstalledAppliList(list);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtils.printStackTrace(t);
            }
        };

        try {
            // Nothing is returned or reported, so drawInterstitialFlag sees the new installed list
            // only after this callback chain has written the cache.
            getAppliList(appliListHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * applilistからインストール済みアプリのad_id一覧のキャッシュを作る。
     * @param list アプリ一覧
     */
    private void makeInstalledAppliList(JSONArray list) {
        //キー：ad_id_package、値：package_nameのMap
        Map<String, String> packageMap = new HashMap<String, String>();
        //キー：ad_id_package、値：ad_idのMap
        Map<String, String> adidMap = new HashMap<String, String>();
        if (list == null) {
            ValdelixCache.setCache(
                    L7_INSTALLED_ADID_CACHE_KEY, packageMap, 259200L);
        } else {
            // Entries are keyed by ad_id, "_" and package name, so one ad_id listed with two
            // packages keeps both and is added once for each installed package. Example: ad_id 12
            // with package com.a gives key "12_com.a". A default_package that is JSON null is
            // skipped.
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject json = list.getJSONObject(i);

                    // json.get throws when default_package is absent, so that entry is logged and
                    // skipped by the catch below. A present value must be a string, because it is
                    // later cast to String for packageMap.
                    Object default_package = json.get("default_package");
                    String ad_id = json.getString("ad_id");
                    if (default_package != null && default_package != JSONObject.NULL && ad_id != null
                            && ad_id != JSONObject.NULL) {
                        String mapkey = ad_id + "_" + default_package;
                        packageMap.put(mapkey, (String) default_package);
                        adidMap.put(mapkey, ad_id);
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                }
            }
            //インストール済みのキャッシュリスト
            List<String> installedAdidList = new ArrayList<String>();

            // Each package name is checked with isInstalledAppli. Only ad_ids whose package passes
            // are kept, and the new list replaces whatever was cached under the key.
            for (String key : packageMap.keySet()) {
                String packageName = packageMap.get(key);
                if (isInstalledAppli(packageName)) {
                    installedAdidList.add(adidMap.get(key));
                }
            }
            ValdelixCache.setCache(
                    L7_INSTALLED_ADID_CACHE_KEY, installedAdidList, 259200L);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<String> getInstalledAdidList() {
        List<String> installedAdidList = (List<String>) ValdelixCache.getCache(L7_INSTALLED_ADID_CACHE_KEY);
        if (installedAdidList == null) {
            installedAdidList = new ArrayList<String>();
        }
        return installedAdidList;
    }

    /**
     * 未読数を取得する。
     * @param adModel
     * @param adLocation
     * @param handler
     */
    public void getUnreadCount(final ValdelixConsts.AdModel adModel, final String adLocation,
            final ValdelixNetworkHandler handler) {

        // initCheck receives the handler, so the failure path is left to Utils. Nothing is
        // requested when the check fails.
        if (!Utils.initCheck(handler)) {
            return;
        }

        // Expects an integer unread_count in the L11 response. A missing or non-numeric field
        // becomes a JSONException for onFailure.
        ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    int count = json.getInt("unread_count");
                    handler.onSuccess(count);
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // The login result must be Boolean true. Anything else fails with a "Login failed"
                // exception, and no request is sent.
                if (result instanceof Boolean && (Boolean) result) {
                    ValdelixHttpClient client = getHttpClient();
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    // adModel must be non-null, because getAdModelString is called on it inside
                    // the login callback.
                    params.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
                    params.add(new BasicNameValuePair("ad_location", adLocation));
                    params.addAll(ValdelixSettings.getUaParamsGET());
                    client.get(
                            ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl(), params, checkListHandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        try {
            waitForLogin(onLoginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * L14の広告データをキャッシュまたはサーバーから取得する。
     * @param handler
     */
    public void getAdDataList_L14(final ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) {
            return;
        }

        // Wraps the caller's handler so AdjsonparseL14 always gets a non-null handler, even when
        // the caller passed null. Results are forwarded unchanged.
        ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                if (handler != null) {
                    handler.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        // A cached response is used only when it has a list key. Otherwise, including when no
        // entry exists, the data is fetched after login. This method never writes the cache key
        // itself.
        JSONObject json = (JSONObject) ValdelixCache.getCache("responseaddata_L14");
        LogUtils.debug("########## L-14 chache json : " + json);
        if (json != null && json.has("list")) {
            LogUtils.debug("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");
            // Cached and fetched responses go through the same parse step, so the caller gets a
            // result through the same handler either way.
            ValdelixAdViewOwn.AdjsonparseL14(json, _handler);
        } else {
            ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
                @Override
                protected void onSuccess(JSONObject json) {
                    ValdelixAdViewOwn.AdjsonparseL14(json, _handler);
                }

                @Override
                protected void onFailure(Throwable e, JSONObject errorResponse) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            };

            ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object result) {
                    if (result instanceof Boolean && (Boolean) result) {
                        ValdelixHttpClient client = getHttpClient();
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.addAll(ValdelixSettings.getUaParamsGET());
                        // Only the user-agent GET parameters are sent. The L-14 request carries no
                        // location or model.
                        client.get(ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl(), params, checkListHandler);
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException("Login failed"));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (handler != null) {
                        handler.onFailure(t);
                    }
                }
            };

            try {
                waitForLogin(onLoginHandler);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Mirrors getAdDataList_L14 for display templates. A cached templatedata_L15 entry with a list
     * key is parsed directly. Otherwise the L-15 template endpoint is requested after a login that
     * reports Boolean true.
     */
    public void getAdDataTemplate_L15(final ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) {
            return;
        }

        ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                if (handler != null) {
                    handler.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        // Entries without a list key are treated the same as a missing entry and cause a fresh
        // request.
        JSONObject json = (JSONObject) ValdelixCache.getCache("templatedata_L15");
        LogUtils.debug("########## L-15 chache json : " + json);
        if (json != null && json.has("list")) {
            LogUtils.debug("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");
            ValdelixAdViewOwn.AdjsonparseL15(json, _handler);
        } else {
            ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object result) {
                    if (result instanceof Boolean && (Boolean) result) {
                        ValdelixHttpClient client = getHttpClient();
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.addAll(ValdelixSettings.getUaParamsGET());
                        client.get(ValdelixApiUrl.URL.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl(), params,
                                new ValdelixHttpJsonResponseHandler() {
                                    @Override
                                    protected void onSuccess(JSONObject json) {
                                        ValdelixAdViewOwn.AdjsonparseL15(json, _handler);
                                    }

                                    @Override
                                    protected void onFailure(Throwable e, JSONObject errorResponse) {
                                        if (handler != null) {
                                            handler.onFailure(e);
                                        }
                                    }
                                });
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException("Login failed"));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (handler != null) {
                        handler.onFailure(t);
                    }
                }
            };

            try {
                waitForLogin(onLoginHandler);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Builds native-ad data in a fixed order: L-14 ad data, then L-15 templates, then the template
     * file, lottery, poster, parts and movie loads, ending with setInitialized. A failure at any
     * step is only logged, and no caller is notified.
     */
    public void makeNativeAdDataCache() {
        // Storage is initialized synchronously before any loader runs in the callbacks below.
        StorageFileManager.Initialize();
        ValdelixNetworkHandler appliTemplateHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object result) {
                LogUtils.debug("########## L-14 L-15 Success ##########");
                try {
                    // setInitialized runs last, so the initialized state is marked only after every step
                    // before it completes without throwing.
                    ValdelixAdViewOwn.getTemplateFiles();
                    ValdelixAdViewOwn.loadLotteryData();
                    ValdelixAdViewOwn.getVideoPosterImages();
                    ValdelixAdViewOwn.getVideoParts();
                    ValdelixAdViewOwn.getMovieDatas();
                    ValdelixAdViewOwn.setInitialized();
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtils.printStackTrace(t);
            }
        };
        ValdelixNetworkHandler appliDataHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object result) {
                try {
                    // Templates are requested only after L-14 succeeds. An L-14 failure stops the
                    // chain, so setInitialized is never reached on that path.
                    getAdDataTemplate_L15(appliTemplateHandler);
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtils.printStackTrace(t);
            }
        };

        try {
            getAdDataList_L14(appliDataHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void getAdDisplayStatus(ValdelixConsts.AdModel adModel, final String adLocation,
            final ValdelixNetworkHandler handler) {

        // Checks run in this order: SDK init, then non-null adModel and adLocation, then
        // limit-ad-tracking. Each failed check goes to onFailure with its own error code and
        // returns before any login wait.
        if (!Utils.initCheck()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }
        if (adModel == null || adLocation == null) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject json) {
                // Fields absent from the L13 response keep the AdDisplayStatus defaults, and only
                // keys that are present are copied. Example: a response holding only unread_count
                // 3 sets the unread count to 3 and leaves the banner status unchanged.
                RecommendNetwork.AdDisplayStatus displayStatus = new RecommendNetwork.AdDisplayStatus();
                try {
                    if (json != null) {
                        if (json.has("banner_display_status")) {
                            displayStatus.setBannerDisplayStatus(json.getInt("banner_display_status"));
                        }
                        if (json.has("unread_count")) {
                            displayStatus.setUnreadCount(json.getInt("unread_count"));
                        }
                        LogUtils.debug(json.toString());
                        if (handler != null) {
                            handler.onSuccess(displayStatus);
                        }
                    } else {
                        // A null JSON body is a failure here, not an empty status.
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // The L13 request is sent only when the login result is Boolean true. adModel and
                // adLocation were already checked for null at the top.
                if (result instanceof Boolean && (Boolean) result) {
                    ValdelixHttpClient client = getHttpClient();
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("ad_location", adLocation));
                    params.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
                    params.addAll(ValdelixSettings.getUaParamsGET());
                    client.get(ValdelixApiUrl.URL.RECOMMEND_L13_APP_GET_DISPLAYINFO.getUrl(), params, checkListHandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        };

        try {
            waitForLogin(onLoginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Waits for native-ad initialization, then gets an interstitial URL from ValdelixAdViewOwn and
     * opens it natively on the UI thread. alpha, adLocation, pos, length and vAlign are passed
     * straight through to openNative.
     */
    public void openInterstitialNative(final Activity activity,
            final String adLocation,
            final int alpha,
            final Point pos,
            final int length,
            final ValdelixConsts.AdVerticalAlign vAlign,
            final ValdelixListenerContainer container) {

        if (!Utils.initCheck(container)) {
            return;
        }
        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // Receives the URL result. A String longer than one character opens the view. A shorter
        // String gives VALDELIX_NO_AD_CONTENT, and a non-String result gives
        // VALDELIX_PARAMETER_ERROR. Example: "" or "x" is rejected and "ab" is accepted.
        final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {

            @Override
            public void onFailure(Throwable t) {
                if (container != null) {
                    container.OnFailedOpen(t);
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (result instanceof String) {
                    final String url = (String) result;
                    if (url != null && url.length() > 1) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Exceptions while building or opening the view are only
                                    // logged. The container gets no failure callback for them from
                                    // here.
                                    try {
                                        ValdelixAdViewInterstitial avi =
                                                new ValdelixAdViewInterstitial(activity, _sdkType, container);
                                        avi.openNative(alpha, adLocation, url, pos, length, vAlign);
                                    } catch (Exception e) {
                                        LogUtils.printStackTrace(e);
                                    }
                                }
                            });
                    } else {
                        container.OnFailedOpen(new ValdelixException(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                } else {
                    container.OnFailedOpen(new ValdelixException(
                            ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openInterstitialNative parameter error ##########");
                }
            }
        };


        // Passed to ValdelixMutex.WaitFor with Utils.isAdNativeInitialized as its check. onFinish
        // gets a status: true leads to the tracking check and URL request, false to
        // VALDELIX_NEED_TO_INITIALIZE.
        ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {

            @Override
            public void onFinish(boolean status) {
                // Check Initialize Process
                if (status) {
                    // AdTracking無効端末には広告を返却しない。
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                        if (geturlHandler != null) {
                            geturlHandler.onFailure(new ValdelixException(
                                    ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                        }
                    } else {
                        try {
                            // vAlign goes to the URL request as well as to openNative. An
                            // exception thrown while requesting is only logged, and no callback
                            // reaches the container.
                            ValdelixAdViewOwn.getopenInterstitialURL(adLocation, geturlHandler, vAlign);
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                } else {
                    if (geturlHandler != null) {
                        geturlHandler.onFailure(new ValdelixException(
                                ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }

            @Override
            public boolean check() {
                return Utils.isAdNativeInitialized();
            }
        };

        // Wait until native ad initialization is finished
        ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
    }

    /**
     * Uses the same wait and tracking gates as openInterstitialNative. The URL comes from
     * getopenInterstitialMovie with a fixed TOP alignment and plays in ValdelixVideoViewActivity
     * with autoplay on. alpha is accepted but not passed on.
     */
    public void openInterstitialMovieNative(final Activity activity, final String adLocation, final int alpha,
            final ValdelixListenerContainer container) {

        if (!Utils.initCheck(container)) {
            return;
        }
        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {

            @Override
            public void onFailure(Throwable t) {
                if (container != null) {
                    container.OnFailedOpen(t);
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (result instanceof String) {
                    final String url = (String) result;
                    LogUtils.debug("########## openInterstitialMovieNative ########## " + url);
                    // The same one-character length rule applies. The URL is treated as the video
                    // query passed to the video activity.
                    if (url != null && url.length() > 1) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // autoPlay is true here. openVideoActivty registers the
                                        // container as the result listener under a new request
                                        // code.
                                        openVideoActivty(activity, url, true, container);
                                    } catch (Exception e) {
                                        LogUtils.printStackTrace(e);
                                    }
                                }
                            });
                    } else {
                        container.OnFailedOpen(new ValdelixException(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                } else {
                    container.OnFailedOpen(new ValdelixException(
                            ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openInterstitialNative parameter error ##########");
                }
            }
        };


        ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {

            @Override
            public void onFinish(boolean status) {
                // Check Initialize Process
                if (status) {
                    //AdTracking無効端末には広告を返却しない。
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                        if (geturlHandler != null) {
                            geturlHandler.onFailure(new ValdelixException(
                                    ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                        }
                    } else {
                        try {
                            ValdelixAdViewOwn.getopenInterstitialMovie(
                                    adLocation, geturlHandler, ValdelixConsts.AdVerticalAlign.TOP);
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                } else {
                    if (geturlHandler != null) {
                        geturlHandler.onFailure(new ValdelixException(
                                ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }

            @Override
            public boolean check() {
                return Utils.isAdNativeInitialized();
            }
        };

        // Wait until native ad initialization is finished
        ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
    }

    /**
     * Same gating as openInterstitialNative, plus the isClosed checks. A close call made at any
     * point before the view is created turns this open into a VALDELIX_NO_AD_CONTENT failure. The
     * URL comes from getOpenAdAreaUrl for the caller's model, location and alignment.
     */
    public void openAdAreaNative(final Activity activity,
            final ViewGroup parent,
            final Rect r,
            final ValdelixConsts.AdModel adModel,
            final String adLocation,
            final ValdelixConsts.AdVerticalAlign vAlign,
            final ValdelixListenerContainer container) {

        LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ("+adLocation+") ########## ");
        if (!Utils.initCheck(container)) {
            return;
        }
        if (activity == null) {
            // This path calls the three-argument OnFailedOpen with the code value, message and
            // exception, matching openAdArea.
            container.OnFailedOpen(
                    ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(),
                    ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(),
                    new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {
            @Override
            public void onFailure(Throwable t) {
                if (container != null) {
                    container.OnFailedOpen(t);
                }
            }

            @Override
            public void onSuccess(Object result) {
                LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixNetworkHandler.onSuccess ########## ");
                if (result instanceof String) {
                    final String url = (String) result;

                    // receive a valid URL
                    if (url != null && url.length() > 1 && isClosed == false) {

                            // UIスレッドでadAreaを展開する。
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Checked again inside the Runnable, because a close can
                                    // happen after the task is posted to the UI thread and before
                                    // it runs.
                                    if (isClosed == true) {
                                        container.OnFailedOpen(new ValdelixException(
                                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));

                                    } else {
                                        try {
                                            ValdelixAdViewArea ava =
                                                    new ValdelixAdViewArea(activity, _sdkType, container);
                                            ava.openNative(parent, r, adModel, adLocation, vAlign, url);
                                        } catch (Exception e) {
                                            LogUtils.printStackTrace(e);
                                        }
                                    }
                                }
                            });
                    } else {
                        container.OnFailedOpen(new ValdelixException(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                } else {
                    container.OnFailedOpen(new ValdelixException(
                            ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openAdAreaNative parameter error ##########");
                }
            }
        };

        ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {

            @Override
            public void onFinish(boolean status) {
                LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutexCheckHandler.onFinish ########## ");
                // Check Initialize Process
                if (status) {
                    //AdTracking無効端末には広告を返却しない。
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                        if (geturlHandler != null) {
                            geturlHandler.onFailure(new ValdelixException(
                                    ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                        }
                    } else {
                        // The earliest isClosed check. It skips the URL request when a close came
                        // while waiting for native initialization.
                        if (isClosed == true) {
                            container.OnFailedOpen(new ValdelixException(
                                    ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));

                        } else {
                            try {
                                ValdelixAdViewOwn.getOpenAdAreaUrl(
                                        adModel.getAdModel(), adLocation, vAlign, geturlHandler);
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                            }
                        }
                    }
                } else {
                    if (geturlHandler != null) {
                        geturlHandler.onFailure(
                            new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }

            @Override
            public boolean check() {
                return Utils.isAdNativeInitialized();
            }
        };

        // Reset before WaitFor so that a close from an earlier ad does not block this one. A close
        // made after this line cancels this open at whichever of the three checks comes next.
        isClosed = false;

        LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutex.WaitFor ########## ");
        // Wait until native ad initialization is finished
        ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
    }

    /**
     * Only sets isClosed. The activity and parent are not used, and this method does not touch any
     * area view already on screen.
     */
    public void closeAdAreaNative(final Activity activity, final ViewGroup parent) {
        isClosed = true;
    }

    /**
     * Sets the same isClosed flag that openAdAreaNative checks. Neither native interstitial open
     * method reads it.
     */
    public void closeInterstitialNative(final Activity activity) {
        isClosed = true;
    }

    //ビデオ動画を再生するメソッド
    public void openVideoView(
            final Activity _activity,
            String videoQuery,
            final ValdelixListenerContainer _conttainer
    ) {

        // Constructing ValdelixAdViewVideo is the whole call, and the object is not kept. The SDK
        // type is fixed to SDK_RECOMMEND rather than taken from this instance's _sdkType.
        new ValdelixAdViewVideo(
                _activity,
                _conttainer,
                ValdelixConstsForSDK.SdkType.SDK_RECOMMEND,
                videoQuery,
                false);
    }

    public void openVideoActivty(Activity _activity, String videoQuery, boolean autoPlay,
            ValdelixListenerContainer _conttainer) {
        // Starts the video activity for a result, keyed by a new request code that also indexes
        // the container as the web view listener.
        Intent intent = new Intent(_activity, ValdelixVideoViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // SINGLE_TOP with CLEAR_TOP reuses an existing video activity instead of stacking a second
        // one. Activities above it in the task are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = ValdelixWorks.getRequestCode();

        intent.putExtra("requestCode", requestCode);
        intent.putExtra("videoQuery", videoQuery);
        intent.putExtra("sdktype", ValdelixConstsForSDK.SdkType.SDK_RECOMMEND.getTypeName());
        intent.putExtra("autoPlay", autoPlay);

        // Any listener left under the same request code is removed before the container is
        // registered, so the activity result reaches only this caller's container.
        ValdelixCore.deleteWebViewListener(requestCode);
        ValdelixCore.setWebViewListener(requestCode, _conttainer);

        LogUtils.debug("-- RecommendNetworkCore openVideo in Activity --");
        LogUtils.debug("url      :" + videoQuery);


        // The same requestCode is used as the extra, the listener key and the result code, which
        // links the result back to the container. overridePendingTransition(0, 0) removes the open
        // animation.
        _activity.startActivityForResult(intent, requestCode);
        _activity.overridePendingTransition(0, 0);

    }

    /**
     * 自社広告表示イベントの送信（AREA_RECTANGLE）
     * @param adLocation
     * @param appli_id_to
     * @param creativeId
     */
    public void showOwnAd(String adLocation, String appli_id_to, String creativeId) {
        // Defaults the model to AREA_RECTANGLE. All checks and event sending happen in the
        // four-argument overload.
        showOwnAd(adLocation, ValdelixConsts.AdModel.AREA_RECTANGLE, appli_id_to, creativeId);
    }

    /**
     * 自社広告表示イベントの送信
     * @param adLocation
     * @param adModel
     * @param appli_id_to
     * @param creativeId
     */
    public void showOwnAd(String adLocation, ValdelixConsts.AdModel adModel, String appli_id_to, String creativeId) {

        // Returns silently, with no callback, when adLocation is empty, adModel is null or Google
        // Play services are not available.
        if (TextUtils.isEmpty(adLocation)
                || adModel == null
                // Google Play Serviceが利用できない端末では、イベント送信しない。
                || !GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
            return;
        }

        // 表示したimpression_idを直近のタッチイベントで使うために保存しておく
        String impressionId = Utils.getImpressionId();
        SharedPreferences pref = Utils.getSDKSharedPreferences(_sdkType);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // The key is the plain joining of location, app id and creative id, and touchOwnAd
            // reads the same key. Example: location "top", app "12" and creative "5" give the key
            // "top125".
            editor.putString(adLocation + appli_id_to + creativeId, impressionId);
            // commit writes synchronously, so the impression id is stored before the show event is
            // sent and before any later touch looks it up.
            editor.commit();
        }

        // Each list holds one entry for this single ad. install_flg_list stays empty when no
        // parsed info exists for the app id, while the other lists still have one entry.
        List<String> appli_id_to_list = new ArrayList<String>();
        List<String> creative_id_list = new ArrayList<String>();
        List<String> incentive_type_list = new ArrayList<String>();
        List<String> install_flg_list = new ArrayList<String>();

        appli_id_to_list.add(appli_id_to);
        creative_id_list.add(creativeId);
        incentive_type_list.add("REWARD_NONE");

        // A zero from getAdType falls back to the BANNER type, so the event always carries a
        // non-zero ad type.
        int adType = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
        if (adType == 0) {
            adType = ValdelixConsts.AdType.BANNER.getType();
        }

        ValdelixAdViewOwn.OwnParseList info = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
        if (info != null) {
            install_flg_list.add(info.checkInstall() ? "1" : "0");
        }

        AnalysisNetwork.showOwnAd(_sdkType,
                "ad",
                adType,
                impressionId,
                adModel.getAdModel(),
                adLocation,
                appli_id_to_list,
                creative_id_list,
                incentive_type_list,
                install_flg_list,
                null);
    }

    /**
     * 自社広告クリックイベントの送信（AREA_RECTANGLE）
     * @param activity
     * @param adLocation
     * @param appli_id_to
     * @param creativeId
     * @param container
     */
    public void touchOwnAd(Activity activity, String adLocation, String appli_id_to, String creativeId,
            ValdelixListenerContainer container) {
        touchOwnAd(activity, adLocation, ValdelixConsts.AdModel.AREA_RECTANGLE, appli_id_to, creativeId, container);
    }

    /**
     * 自社広告クリックイベントの送信
     * @param activity
     * @param adLocation
     * @param adModel
     * @param appli_id_to
     * @param creativeId
     * @param container
     */
    public void touchOwnAd(
            Activity activity, String adLocation, ValdelixConsts.AdModel adModel, String appli_id_to, String creativeId,
            ValdelixListenerContainer container) {
        // Every argument except container must be present, meaning non-empty strings and a
        // non-null activity and model. Otherwise both container listener styles get
        // VALDELIX_PARAMETER_ERROR and no event is sent.
        if (activity == null
                || TextUtils.isEmpty(adLocation)
                || TextUtils.isEmpty(appli_id_to)
                || TextUtils.isEmpty(creativeId)
                || adModel == null) {

            fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR);
            return;
        }

        // Google Play Serviceが利用できない端末では、遷移せずエラーを返却。
        if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
            fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED);
            return;
        }
        
        // 表示時のimpression_idを取得。ない場合生成しておく。
        String impressionId = null;
        // Reuses the impression id stored by showOwnAd under the same key, so show and touch
        // events share one id. A missing or empty id is replaced by a new one. If preferences are
        // unavailable, the id stays null.
        SharedPreferences pref = Utils.getSDKSharedPreferences(_sdkType);
        if (pref != null) {
            impressionId = pref.getString(adLocation+appli_id_to+creativeId, null);
            if (TextUtils.isEmpty(impressionId)) {
                impressionId = Utils.getImpressionId();
            }
        }

        // Without parsed info for the app id there is no package or target URL to use, so the
        // touch fails with VALDELIX_NO_AD_CONTENT and no event is sent.
        ValdelixAdViewOwn.OwnParseList info = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
        if (info == null) {
            fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT);
            return;
        }

        // isInstalled decides both the launch-or-store branch and the install value sent with the
        // touch event.
        boolean isInstalled = info.checkInstall();
        int adType = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
        if (adType == 0) {
            adType = ValdelixConsts.AdType.BANNER.getType();
        }

        //インストール済みの場合、起動
        if (isInstalled && !TextUtils.isEmpty(info.getDefaultPackage()) && !TextUtils.isEmpty(info.getLaunchClass())) {
            // Launching needs the app installed plus a non-empty package and launch class. If
            // either name is empty, control falls through to the store URL branch.
            try
            {
                LogUtils.debug("### webview client: インストール済なので起動します: " + info.getDefaultPackage() + "." + info.getLaunchClass());

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(info.getDefaultPackage(), info.getLaunchClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //アプリ起動のときは必須
                activity.startActivity(intent);

            }catch(ActivityNotFoundException e1)
            {
                LogUtils.printStackTrace(e1);
                // A launch failure reports an error and does not try the store URL afterwards.
                fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_APPLICATION_NOT_FOUND);

            }catch (Exception e1)
            {
                LogUtils.printStackTrace(e1);
                fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);

                // 起動_失敗:ストアに飛ばない。
            }

        // 未インストールの場合、ストアに遷移
        } else if (!TextUtils.isEmpty(info.getTargetUrl())) {
            try
            {
                // 広告対象の店舗へ
                LogUtils.debug("### webview client: ストアに移動します: " + info.getTargetUrl());

                // This try covers only posting the task. Exceptions thrown later inside the
                // Runnable are not caught by it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ValdelixAdViewCore webView = ValdelixWebViewActivity.createWebView(activity, _sdkType, container);
                        ValdelixWebViewClient client =  new ValdelixWebViewClient(activity, container);
                        webView.setWebViewClient(client);
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setDatabaseEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                        // 遷移先URLを呼び出す。
                        webView.loadUrl(info.getTargetUrl());
                    }
                });

            }catch (Exception e1)
            {
                LogUtils.printStackTrace(e1);
                fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);

            }
        // 起動_失敗:ストアに飛ばない。
        } else {
            // Neither launch nor store is possible, so the container gets
            // VALDELIX_UNEXPECTED_ERROR.
            fireOnFailedOpen(container, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
        }
        // The touch event is sent on every path past the info check, including after a failed
        // launch or an empty target URL. appli_id_to must parse as an int, or parseInt throws here
        // after navigation was already attempted.
        AnalysisNetwork.touchOwnAd(
                _sdkType,
                "ad",
                adType,
                impressionId,
                adModel.getAdModel(),
                adLocation,
                Integer.parseInt(appli_id_to),
                creativeId,
                1,
                "REWARD_NONE",
                isInstalled ? 1 : 0,
                null);
    }

    /**
     * After the init and ad-tracking checks, answers with
     * ValdelixAdViewOwn.getExternalAdDisplayStatus. This class makes no request of its own for it.
     */
    public void getExternalAdStatus(final ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) {
            return;
        }
        // AdTracking無効端末には広告を返却しない。
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        if (handler != null) {
            handler.onSuccess(ValdelixAdViewOwn.getExternalAdDisplayStatus());
        }
    }
    
    /**
     * 広告表示失敗時に、各Listenerのエラーを発行する。
     * @param container ListenerContainerクラス。
     * @param errorCode エラーコード。
     */
    private void fireOnFailedOpen(
            ValdelixListenerContainer container, ValdelixErrors.ErrorCode errorCode) {
        // Notifies both listener styles the container may hold, so one, both or neither may fire.
        // Each one gets its own new ValdelixException for the same error code.
        if (container != null) {
            if (container.getwebViewListener() != null) {
                container.getwebViewListener().OnFailedOpen(new ValdelixException(errorCode));
            }
            if (container.getwebViewListener2() != null) {
                container.getwebViewListener2().onFailedOpen(
                        container,
                        errorCode.getValue(),
                        errorCode.getMessage(),
                        new ValdelixException(errorCode));
            }
        }
    }
}

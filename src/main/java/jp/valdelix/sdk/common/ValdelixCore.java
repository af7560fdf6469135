/*
 * Coordinates the SDK's startup chain, activity-result dispatch, ad-view lifecycle and cached
 * banner-status lookups. initialize runs a chain of callbacks: UDID creation, then the environment
 * detail request, then destination registration when a country code is known, then the app-setting
 * request, which finally passes the UDID to the caller. Static methods keep a request-code
 * registry of listener containers, and handleActivityResult consumes each entry once. Instance
 * methods use _sdkType to pick endpoints, HTTP clients and view stacks, and use _work to hold each
 * ad model's banner status and expiry time. getAdStatus answers from that cache while it is fresh;
 * otherwise it waits for initialisation, starts a session, fetches the banner status and refills
 * the cache.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.BannerDisplayFlg;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ValdeLixSDKのコア機能を提供します。
 */
public class ValdelixCore {
    /**
     * Static registry keyed by request code, shared by every ValdelixCore instance. A new
     * container for the same code replaces the old one, and handleActivityResult removes the
     * entry, so each registration is good for only one result.
     */
    private static SparseArray<ValdelixListenerContainer> requestListenerList = new SparseArray<ValdelixListenerContainer>();

    /**
     * ワークデータのインスタンス
     */
    protected ValdelixWorks _work;

    /**
     * SDKのタイプ
     */
    protected SdkType _sdkType;
    public ValdelixWorks getWork(){return _work;}



    /**
    * ValdeLix SDK初期化ルーチン
    */
    public static void initialize(final Context _context,
                                  final String _appliId,
                                  final Environment _environment,
                                  final ValdelixNetworkHandler _handler) {

        // Settings must be initialised first, because every later step reads the app id, context,
        // UDID or country code from ValdelixSettings.
        ValdelixSettings.init(_context, _appliId, _environment);
        // The Play Services check runs before the UDID chain starts, so later steps such as
        // GoogleAdvertisingId.isLimitAdTrackingEnabled in getAdStatus can rely on its outcome.
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(_context);

        // Last link of the startup chain. It runs after getAppEnvSetting succeeds, and it either
        // registers a destination first or goes straight to getAppSetting. Both routes end with
        // getAppSetting handing the UDID to _handler.
        final ValdelixNetworkHandler setDestinationHandler = new ValdelixNetworkHandler(){
            @Override
            public void onSuccess(Object result) {
                LogUtils.debug("########## valdelix initialize finished. ##########");

                // A known country code sends control through setDestination, which calls
                // getAppSetting itself on success. The early return keeps getAppSetting from
                // running twice.
                if (ValdelixSettings.getCountryCode()!=null) {
                    setDestination(_handler);
                    return;
                }
                else if (_handler !=null) {
                  // Without a country code, the app-setting request goes out only when the
                  // previous step delivered a String (the UDID). Any other result type is reported
                  // to the caller as VALDELIX_CONTENTS_SERVER_ERROR.
                  if ((result instanceof String)) {
                      getAppSetting(_handler);
                  }else{
                      _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                  }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if(_handler!=null){
                    _handler.onFailure(e);
                }
            }};

        // First callback in the chain, handed to Udid.createUdid. A String result means a UDID was
        // produced, and the environment request follows. When _handler is null the chain stops
        // here, so no environment, destination or app-setting request is sent.
        final ValdelixNetworkHandler setAppEnvSettingHandler = new ValdelixNetworkHandler(){
          @Override
          public void onSuccess(Object result) {
              LogUtils.debug("########## valdelix env setting start. ##########");

              if(_handler!=null){
                  if ((result instanceof String)) {
                      getAppEnvSetting(setDestinationHandler, _environment);
                  } else {
                      _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                  }
              }
          }

          @Override
          public void onFailure(Throwable e) {
              if(_handler!=null){
                  _handler.onFailure(e);
              }
          }};


        // The cookie reset is posted to the main looper, so it runs on the UI thread later than
        // the UDID chain started below. Neither task waits for the other. Every stored cookie,
        // including session cookies, is removed, while cookies stay accepted for later WebView
        // use.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                CookieSyncManager cookieSynkManager = CookieSyncManager.createInstance(ValdelixSettings.getContext());
                cookieSynkManager.startSync();
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeExpiredCookie();
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                cookieSynkManager.sync();
            } });


       LogUtils.debug("########## valdelix initialize started. ##########");
       // Starts the asynchronous chain. initialize returns at once, and the caller learns the
       // outcome only through _handler.
       Udid.createUdid(setAppEnvSettingHandler);
    }


    /**
     * Registers this device's UDID and country code with the destination endpoint, then continues
     * with getAppSetting. Both values must already be in ValdelixSettings. If either is empty, the
     * handler fails with a message and no request is sent.
     */
    public static void setDestination(final ValdelixNetworkHandler handler) {
        String appli_id = ValdelixSettings.getAppliId();
        String udid = ValdelixSettings.getUdid();
        String countryCode = ValdelixSettings.getCountryCode();

        if (TextUtils.isEmpty(udid)){
            if(handler != null){
                handler.onFailure(new ValdelixException("UDID not set"));
            }
            return;
        }
        if (TextUtils.isEmpty(countryCode)){
            if(handler != null){
                handler.onFailure(new ValdelixException("CountryCode not set"));
            }
            return;
        }

        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(null);
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("udid",udid));
        parameters.add(new BasicNameValuePair("country_code",countryCode));
        // appli_id is optional here. It is added only when non-empty, unlike in
        // getCategoryIdandCountryId, which always sends it.
        if (!TextUtils.isEmpty(appli_id)) {
            parameters.add(new BasicNameValuePair("appli_id",appli_id));
        }
        parameters.addAll(ValdelixSettings.getUaParamsGET());
        client.get(ValdelixApiUrl.URL.DESTINATION_D1_REGIST.getUrl(),
                parameters,
                new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject responseJson) {
                        // Success passes the same handler on to getAppSetting, so the caller's
                        // onSuccess fires only once the app settings are stored. With a null
                        // handler the chain stops after registration.
                        if (handler != null) {
                            ValdelixCore.getAppSetting(handler);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, JSONObject responseJson) {
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }
                });
    }


   /**
    * Fetches the app-level switches for reward use and init. It stores them in shared preferences
    * under the reward and valdelix SDK types and then reports the UDID as the result. getAdInfo
    * later reads the stored reward flag to decide whether reward banners may be requested.
    */
   public static void getAppSetting(final ValdelixNetworkHandler handler) {
       LogUtils.debug("########## get App Setting started. ##########");

       ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);
       List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
       parameters.addAll(ValdelixSettings.getUaParamsGET());
       client.get(ValdelixApiUrl.URL.APP_A2_APP_SETTING.getUrl(),
                                        parameters,
                                        new ValdelixHttpJsonResponseHandler() {
                                            @Override
                                            protected void onSuccess(JSONObject responseJson) {
                                    try {
                                        if (handler != null) {
                                            // Both flags start at "0". A response whose status is
                                            // not true, or whose error_code is not "100000000",
                                            // still writes "0" to both preferences, which turns
                                            // the reward flag off until a later accepted response.
                                            String rewardFlg = "0";
                                            String initFlg = "0";
                                            if(responseJson.getBoolean("status") == true
                                                   && responseJson.getString("error_code").equals("100000000")){
                                                if(responseJson.has("reward")){
                                                  rewardFlg = responseJson.getString("reward");
                                                }
                                                if(responseJson.has("init")){
                                                  initFlg = responseJson.getString("init");
                                                }
                                            }

                                          // The flags are written only when a handler is present,
                                          // because this whole block sits inside the handler null
                                          // check.
                                          Utils.setSharedPreferenceDataString(SdkType.SDK_REWARD,
                                                                    RewardNetworkConsts.getSharedPrefKeyUseFlg(),
                                                                    rewardFlg);
                                          Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX,
                                                                     ValdelixConstsForSDK.getSharedPrefKeyInitFlg(),
                                                                     initFlg);
                                          handler.onSuccess(ValdelixSettings.getUdid());
                                        }

                                    } catch (JSONException e) {
                                      LogUtils.printStackTrace(e);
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
                                });
    }


    /**
     * Asks the server whether it overrides the SDK environment and stores the result in
     * ValdelixSettings before the chain continues. The environment is reset to RELEASE first. If
     * the request fails, or the response is not accepted, it stays RELEASE rather than appEnv, yet
     * an unaccepted response still reports success with the UDID.
     */
    public static void getAppEnvSetting(final ValdelixNetworkHandler handler, final Environment appEnv) {
        LogUtils.debug("########## get App Env Setting started. ##########");

        ValdelixSettings.setEnvironment(Environment.RELEASE);

        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.addAll(ValdelixSettings.getUaParamsGET());
        client.get(ValdelixApiUrl.URL.APP_A3_APP_EVN_DETAIL.getUrl(),
                parameters,
                new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject responseJson) {
                        try {
                            if (handler != null) {
                                if(responseJson.getBoolean("status") == true
                                        && responseJson.getString("error_code").equals("100000000")){

                                    // appEnv is kept unless the response carries both
                                    // env_setting_flg and env and the flag equals 1. For example,
                                    // flag 1 with env 2 selects DEVELOP, flag 1 with env 7 falls
                                    // to RELEASE, and flag 0 keeps appEnv.
                                    Environment env = appEnv; //adjust default
                                    if(responseJson.has("env_setting_flg")
                                            && responseJson.has("env")){
                                        if(responseJson.getInt("env_setting_flg") == 1){
                                            int envVal = responseJson.getInt("env");
                                            switch(envVal){
                                                case 0:
                                                    env = Environment.RELEASE;
                                                    break;
                                                case 1:
                                                    env = Environment.STAGING;
                                                    break;
                                                case 2:
                                                    env = Environment.DEVELOP;
                                                    break;
                                                case 3:
                                                    env = Environment.SANDBOX;
                                                    break;
                                                default:
                                                    env = Environment.RELEASE;
                                            }
                                        }
                                    }

                                    ValdelixSettings.setEnvironment(env);
                                }

                                // The UDID is passed on as a String, which setDestinationHandler
                                // needs in order to continue with getAppSetting when no country
                                // code is set.
                                handler.onSuccess(ValdelixSettings.getUdid());
                            }
                        } catch (JSONException e)
                        {
                            LogUtils.printStackTrace(e);
                            if(handler != null)
                            {
                                handler.onFailure(e);
                            }
                        }

                    }

                    @Override
                    protected void onFailure(Throwable e, JSONObject responseJson) {
                        if(handler!=null){
                            handler.onFailure(e);
                        }
                    }
                });
    }




    /**
     * container must be non-null, since DebugOut is called on it before it is stored. Registering
     * a request code that is already present replaces the earlier container.
     */
    public static void setWebViewListener(int requestCode, ValdelixListenerContainer container) {
        container.DebugOut();
        requestListenerList.put(requestCode, container);
    }


    public static void deleteWebViewListener(int requestCode) {
        requestListenerList.delete(requestCode);
    }


   /**
    * Returns null when no container is registered for the code, and otherwise returns the
    * container's first listener type, which may itself be null.
    */
   public static ValdelixWebViewListener getWebViewListener(int requestCode){
        return (requestListenerList.get(requestCode)==null)?null:requestListenerList.get(requestCode).getwebViewListener();
   }


    public static ValdelixWebViewListener2 getWebViewListener2(int requestCode){
        return (requestListenerList.get(requestCode)==null)?null:requestListenerList.get(requestCode).getwebViewListener2();
    }


    public static ValdelixListenerContainer getValdelixListenerContainer(int requestCode) {
        return requestListenerList.get(requestCode);
    }


    /**
     * Delivers a finished screen's result to whatever was registered under requestCode. The
     * container and both listeners are read before the entry is deleted, so the registration is
     * gone even when resultCode is not RESULT_OK or data is null and no callback fires.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("### handleActivityResult: called");

        ValdelixListenerContainer container = getValdelixListenerContainer(requestCode);
        ValdelixWebViewListener listener = getWebViewListener(requestCode);
        ValdelixWebViewListener2 listener2 = getWebViewListener2(requestCode);
        deleteWebViewListener(requestCode);
        // The "opened" marker key is derived by AES-encrypting "opened" followed by the request
        // code (for example "opened12" for code 12) with a fixed key string. The marker is removed
        // on every result, whatever the result code.
        String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened".concat(String.valueOf(requestCode)));
        Utils.removeSharedPreferenceData(openedKey);

        // Extras absent means a normal close. Any extras bundle without ignoreClose=true is
        // reported as an error close, even when it holds no errorCode. A listener registered in
        // both forms receives both callbacks below.
        if(listener != null && data != null && resultCode == Activity.RESULT_OK){
             Bundle bundle = data.getExtras();
             if (bundle == null) {
                  LogUtils.debug("### handleActivityResult: call OnClosed()");
                  listener.OnClosed();
             }else{
                 boolean ignoreClose = bundle.getBoolean("ignoreClose", false);
                 if(!ignoreClose){
                     // A missing errorCode falls back to VALDELIX_UNEXPECTED_ERROR, and a missing
                     // description falls back to that error's message.
                     int errorCode = bundle.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
                     String description = bundle.getString("description");
                     if(description == null){
                         description = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
                     }
                     LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
                     listener.OnClosedWithError(errorCode, description);
                 }
             }
        }

        if(listener2 != null && data != null && resultCode == Activity.RESULT_OK){
             Bundle bundle = data.getExtras();
             if (bundle == null) {
                   LogUtils.debug("### handleActivityResult: call OnClosed()");
                   listener2.onClosed(container);
             }else{
                 boolean ignoreClose = bundle.getBoolean("ignoreClose", false);
                 if(!ignoreClose){
                     int errorCode = bundle.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
                     String description = bundle.getString("description");
                     if(description == null){
                         description = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
                     }
                     LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
                     listener2.onClosedWithError(container, errorCode, description);
                     // listener2 receives two callbacks for one error close: onClosedWithError,
                     // then onFailed with an exception built from the same numeric code through
                     // ErrorCode.getErrorCode.
                     listener2.onFailed(container, errorCode, description, new ValdelixException(ErrorCode.getErrorCode(errorCode)));
                 }
             }
        }

    }

    /**
    *
    *  SDKタイプと画面IDによるViewClose(integerインターフェース用）
    *
    * */

   public static void CloseAdView(SdkType sdkType, int RequestCode){

       // The integer is turned into its decimal string, so CloseAdView(type, 5) and
       // CloseAdView(type, "5") look up the same entry in the ad view stack.
       CloseAdView(sdkType,String.valueOf(RequestCode));

   }

    /**
    *  SDKタイプと画面IDによるViewClose(stringインターフェース用）
    * */

    public static void CloseAdView(SdkType sdkType, String RequestCode){
        // Closes the view stored under this SDK type and request code, if there is one. Lookup or
        // close errors are logged and swallowed, so callers get no signal that the close failed.
        try {
            ValdelixAdViewCore adView;
            adView = ValdelixAdViewUtils.adViewStackGet(sdkType, RequestCode);
            if (adView != null){
                adView.close();
            }
        }
        catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 広告表示（スクリーン）SDK共通。広告カテゴリ情報から対象広告IDを取得、広告を表示する。
     * @param activity
     * @param adModel
     * @param adLocation
     * @param vAlign
     * @param container
     */
    public void openAdScreen(Activity activity,
            ValdelixConsts.AdModel adModel,
            String adLocation,
            ValdelixConsts.AdVerticalAlign vAlign,
            final ValdelixListenerContainer container) {
        // A full-screen open is the area open with no parent, no rectangle and an alpha of 0.
        openAdAreaOnScreen(activity, null, null, adModel, adLocation, vAlign, 0, container);
    }

    /**
     * 広告表示（エリアOnScreen）SDK共通。広告カテゴリ情報から対象広告IDを取得、広告を表示する。
     * @param activity
     * @param parent
     * @param r
     * @param adModel
     * @param adLocation
     * @param vAlign
     * @param alpha
     * @param container
     */
    public void openAdAreaOnScreen(
            final Activity activity,
            final ViewGroup parent,
            final Rect r,
            final ValdelixConsts.AdModel adModel,
            final String adLocation,
            final ValdelixConsts.AdVerticalAlign vAlign,
            final int alpha,
            final ValdelixListenerContainer container) {

        // Stops here when initCheck fails. Apart from what initCheck itself does with the
        // container, this method reports nothing in that case.
        if (!Utils.initCheck(container)) {
            return;
        }
        
        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        // 広告取得マスタAPIを実行してから表示
        ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                // Only an Integer equal to 1 opens the screen. Any other value, including a
                // non-Integer result, is reported through OnFailedOpen as VALDELIX_NO_AD_CONTENT.
                if (result instanceof Integer && (Integer) result == 1) {
                    // 広告を表示。表示時はUIスレッドで実行する。
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is built inside runOnUiThread because getAdStatus may call
                            // back from a network thread, and Android views must be created on the
                            // UI thread.
                            ValdelixAdViewScreen avs = new ValdelixAdViewScreen(activity, _sdkType, container);
                            avs.openActivity(parent, r, adModel, adLocation, vAlign);
                        }
                    });
                } else {
                    // Unlike RecommendNetworkCore's area and interstitial paths, a non-1 status
                    // here is reported as a failed open rather than a close with error.
                    if (container != null) {
                        container.OnFailedOpen(
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
                                ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(),
                                new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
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
        // Opening always goes through getAdStatus first, so a fresh cached status skips the
        // network request and the session login.
        getAdStatus(adModel, getstatHandler);
    }

    // Option for Ad View
    protected void getCategoryIdandCountryId(final ValdelixNetworkHandler handler) {
        // Unsupported Android versions fail at once with VALDELIX_SDK_VERSION_NOT_SUPPORTED, and
        // no request is made.
        if ( !Utils.isSupportedAndroidVersion() ) {
            if (handler!=null){
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
        parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
        parameters.addAll(ValdelixSettings.getUaParamsGET());
        client.get(ValdelixApiUrl.URL.RECOMMEND_L3_APP_GET_DETAIL.getUrl(),
                parameters,
                new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject responseJson){
                        try {
                            // category_id is stored in ValdelixSettings as a side effect, and only
                            // country_code is handed to the handler. A missing key in the response
                            // throws JSONException, which is reported as a failure.
                            ValdelixSettings.setCategoryId(responseJson.getString("category_id"));
                            if (handler!=null){
                              handler.onSuccess(responseJson.getString("country_code"));
                            }
                        }
                        catch (JSONException e) {
                           if (handler!=null){
                              handler.onFailure(e);
                           }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, JSONObject responseJson){
                        if (handler!=null){
                            handler.onFailure(e);
                        }
                    }
       });
    }

    /**
     * True when the view stack for this instance's SDK type holds a view of the given class.
     */
    public boolean isAdViewOpened(Class<? extends ValdelixAdViewCore> adViewClass) {
        return (ValdelixAdViewUtils.adViewStackSearch(_sdkType, adViewClass) != null);
    }

    /**
     * Closes at most one area view for this SDK type. Every path in the loop body returns, so the
     * loop runs once, and a close exception is only logged.
     */
    public void closeAdArea(Activity activity,ViewGroup parent) {
        if (!Utils.initCheck()) {
            return;
        }
        if (activity == null) {
            return;
        }

        ValdelixAdViewCore adView;
        do {
            adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
            if (adView == null) {
               return;
            } else {
                try {
                    adView.close();
                    return;
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                    return;
                }
            }
        } while (true);
    }

   /**
    * 全画面広告を閉じます。
    */

    public void closeInterstitial(Activity activity) {
        if (!Utils.initCheck()) {
            return;
        }
        if (activity == null) {
            return;
        }

        ValdelixAdViewCore adView;
        // Same single-pass structure as closeAdArea: a failed close is logged and the method
        // returns.
        do {
            adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewInterstitial.class);
            if (adView == null) {
               return;
            } else {
                try {
                    adView.close();
                    return;
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                    return;
                }
            }
        } while (true);
    }

    /**
    *広告の表示状態を変更します。
    *@param activity アクティビティ
    *@param parent ルートビュー 
    *@param flag 表示・非表示フラグ 
    */

    public void setAdAreaVisible(final Activity activity,final ViewGroup parent,final boolean flag) {
        if (!Utils.initCheck()) {
            return;
        }
        if (activity == null) {
            return;
        }
        // Stack lookup and visibility change are posted to the UI thread as Android requires. GONE
        // also drops the view from layout, while VISIBLE restores it. No area view means nothing
        // happens.
        activity.runOnUiThread(new Runnable(){
          public void run() {
            try{
                ValdelixAdViewCore adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
                if(adView != null){
                    if(flag){
                      adView.setVisibility(View.VISIBLE);
                    }else{
                      adView.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {
                LogUtils.printStackTrace(e);
            } } });

    }


    /**
     * Waits, through ValdelixMutex, until the SDK reports it is initialised, then starts a
     * session for this instance's SDK type. Only a Boolean true result counts as a successful
     * login.
     */
    public void waitForLogin(final ValdelixNetworkHandler handler)
    {
        // A login counts as successful only when the session reports a Boolean true. Any other
        // success value becomes a "Login failed" exception for the caller.
        final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler(){
            @Override
            public void onSuccess(Object result) {
                if (result instanceof Boolean && (Boolean) result) {
                    if(handler != null){
                        handler.onSuccess(result);
                    }
                }else{
                    if(handler != null){
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if(handler != null){
                    handler.onFailure(e);
                }
            }
        };


        // ValdelixMutex.WaitFor calls check() to test Utils.isSDKInitialized and then calls
        // onFinish with the outcome. A false outcome fails with VALDELIX_NEED_TO_INITIALIZE and
        // starts no session.
        ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler(){
            @Override
            public void onFinish(boolean status) {
                if(status){
                    ValdelixSession session =  new ValdelixSession(_sdkType);
                    session.startSession(onLoginHandler);
                } else {
                    if(handler != null){
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }

            }

            @Override
            public boolean check() {
                return Utils.isSDKInitialized();
            }};

        try
        {
            // Exceptions thrown while starting the wait are only logged, so the caller's handler
            // is not called on that path.
            ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
        }
        catch(Exception e)
        {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Same flow as the one-argument waitForLogin, but the session is started for the given sdktype
     * instead of this instance's _sdkType.
     */
    public void waitForLogin(final ValdelixNetworkHandler handler,final SdkType sdktype)
    {
        final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler(){
            @Override
            public void onSuccess(Object result) {
                if (result instanceof Boolean && (Boolean) result) {
                    if(handler != null){
                        handler.onSuccess(result);
                    }
                }else{
                    if(handler != null){
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if(handler != null){
                    handler.onFailure(e);
                }
            }
        };

        ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler(){
            @Override
            public void onFinish(boolean status) {
                if(status){
                    ValdelixSession session =  new ValdelixSession(sdktype);

                    session.startSession(onLoginHandler);
                } else {
                    if(handler != null){
                        handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }

            }

            @Override
            public boolean check() {
                return Utils.isSDKInitialized();
            }};

        try
        {
            ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
        }
        catch(Exception e)
        {
            LogUtils.printStackTrace(e);
        }
    }


    /**
     * Resolves the banner display status for adModel. Callers receive an Integer from either a
     * fresh cache entry in _work or a new server fetch. Unsupported Android, limited ad tracking
     * and a null adModel each fail before any cache or network access.
     */
    public void getAdStatus(final AdModel adModel, final ValdelixNetworkHandler handler) {
        if ( !Utils.isSupportedAndroidVersion() ) {
            if (handler!=null){
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }
        if(GoogleAdvertisingId.isLimitAdTrackingEnabled()){
            if(handler!=null){
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        if (adModel == null) {
            LogUtils.debug("getAdStatus: adModel is null.");
            if (handler!=null){
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        LogUtils.debug("getAdStatus: adModel = " + adModel.getClass().getName() + "/" + adModel.getAdModelString());

        int ad_model = adModel.getValue();
        // canUseAdStatusCache is false only when no UDID exists. It then resets this model's cache
        // entry, and the caller gets BANNER_DISPLAY_OFF as a success rather than a failure.
        if (!canUseAdStatusCache(ad_model)) {
            if (handler!=null){
                handler.onSuccess(BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
            }
        }else{
            LogUtils.debug("##### _work=" + _work);
            LogUtils.debug("##### getBannerExpireDateTime=" + _work.getBannerExpireDateTime(ad_model));

            // A null expiry counts as a miss. An entry is used only while the current time is
            // strictly before its stored expiry.
            if ((_work.getBannerExpireDateTime(ad_model) != null)
                && new Date(System.currentTimeMillis()).before(_work.getBannerExpireDateTime(ad_model))){
                LogUtils.d("getBannerInfo", "##### banner on cache ##### " + _work.getBannerExpireDateTime(ad_model));
                if (handler!=null){
                    handler.onSuccess(_work.getBannerDisplayStatus(ad_model));
                }
                return;
            }else{
                LogUtils.d("getBannerInfo"," ###### banner no cache #####");

                final ValdelixNetworkHandler bannerInfoHandler = new ValdelixNetworkHandler(){
                    @Override
                    public void onSuccess(Object result){
                        if (!(result instanceof JSONObject)) {
                            if (handler!=null){
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
                            }
                            return;
                        }
                        if (result instanceof JSONObject) {
                            try {
                               JSONObject info = ((JSONObject) result).getJSONObject("info");
                               // expire is a number of seconds. For example, expire "300" sets the
                               // expiry 300000 ms ahead, and status is stored beside it. A
                               // non-numeric string raises NumberFormatException, which the
                               // general catch reports as a failure.
                               int expire = Integer.valueOf(info.getString("expire"));
                               int ad_model = adModel.getValue();
                               _work.setBannerExpireDateTime(ad_model, new Date(System.currentTimeMillis() + expire * 1000));
                               _work.setBannerDisplayStatus(ad_model, Integer.valueOf(info.getString("status")));
                               handler.onSuccess(_work.getBannerDisplayStatus(ad_model));
                            }catch (JSONException e) {
                               LogUtils.printStackTrace(e);
                               if (handler!=null){
                                   handler.onFailure(e);
                               }
                            }catch (Exception e) {
                               LogUtils.printStackTrace(e);
                               if (handler!=null){
                                   handler.onFailure(e);
                               }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtils.printStackTrace(e);
                        if (handler!=null){
                            handler.onFailure(e);
                        }
                    }

                };

                // A cache miss must log in first. Only after waitForLogin succeeds is the banner
                // endpoint queried, with bannerInfoHandler refilling the cache.
                ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler(){
                    @Override
                    public void onSuccess(Object result){
                         getAdInfo(adModel, bannerInfoHandler);
                    }
                    @Override
                    public void onFailure(Throwable e){
                        if (handler!=null){
                            handler.onFailure(e);
                        }
                    }
                };
                this.waitForLogin(onLoginHandler);
            }
        }
    }

    /**
     * Picks the banner-status endpoint by SDK type and hands the raw response JSON to the handler
     * only when it is accepted. Reward requests also need the reward flag stored by getAppSetting
     * to be present and not "0". Types other than reward and recommend fail with "SDK type
     * mismatch".
     */
    private void getAdInfo(final AdModel adModel, final ValdelixNetworkHandler handler)
    {
        String url = null;
        AdModel adModelInternal = adModel;

        if(_sdkType == SdkType.SDK_REWARD)
        {
            String useFlg = Utils.getSharedPreferenceDataString(
                    SdkType.SDK_REWARD,
                    RewardNetworkConsts.getSharedPrefKeyUseFlg());

            if(useFlg == null  || useFlg.equals("0")){
                if(handler != null){
                    handler.onFailure(new ValdelixException("reward can not used"));
                }
               return;
            }

            url = ValdelixApiUrl.URL.REWARD_R10_APP_BANNER_STATUS.getUrl();
            // Reward requests send no ad_model parameter. Only the recommend endpoint receives the
            // model string.
            adModelInternal = null;

        }else if (_sdkType == SdkType.SDK_RECOMMEND)
        {
            url = ValdelixApiUrl.URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();
        }

        if( url == null){
            if(handler != null){
                handler.onFailure(new ValdelixException("SDK type mismatch"));
            }
            return;
        }

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        ValdelixHttpClient client = this.getHttpClient();
        if (adModelInternal != null) {
            parameters.add(new BasicNameValuePair("ad_model", adModelInternal.getAdModelString()));
        }

        parameters.addAll(ValdelixSettings.getUaParamsGET());
        client.get(url, parameters, new ValdelixHttpJsonResponseHandler(){
            @Override
            protected void onSuccess(JSONObject responseJson) {
                try {
                    // A response is accepted only when status is true and error_code equals
                    // "100000000". A rejected one whose kind is "parameter_error" maps to
                    // VALDELIX_PARAMETER_ERROR, and any other kind maps to
                    // VALDELIX_UNEXPECTED_ERROR. A missing kind key throws JSONException, which
                    // reaches the handler unchanged.
                    if(!responseJson.getBoolean("status")
                            || !responseJson.getString("error_code").equals("100000000")){
                        if(responseJson.getString("kind").equals("parameter_error")){
                                if(handler != null){
                                    handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                                }
                        }else{
                            if(handler != null){
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }

                        }
                    } else {
                        if(handler != null){
                            handler.onSuccess(responseJson);
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if(handler != null)
                    {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject responseJson){
                LogUtils.printStackTrace(e);
                if(handler != null)
                {
                    handler.onFailure(e);
                }
            }
        });
    }

    /**
     * Empties the whole status cache, so the next getAdStatus call for any model goes back to the
     * server.
     */
    public void clearAdStatusCache() {
        _work.clearBannerDisplayStatus();
        _work.clearBannerExpireDateTime();
    }


    /**
     * adModel must be non-null. Setting the expiry to null forces the next getAdStatus for this
     * model to refetch.
     */
    public void clearAdStatusCache(final AdModel adModel) {
        int ad_model = adModel.getValue();
        _work.setBannerDisplayStatus(ad_model,0);
        _work.setBannerExpireDateTime(ad_model,null);
    }


    /**
     * Despite the name, a true result only means a UDID exists. It does not check the entry's
     * freshness, which getAdStatus checks itself. Without a UDID, this model's status and expiry
     * are reset as a side effect.
     */
    public boolean canUseAdStatusCache(int ad_model)
    {
      boolean ret = false;
      String udid = ValdelixSettings.getUdid();

      if(udid  == null)
      {
        _work.setBannerDisplayStatus(ad_model, 0);
        _work.setBannerExpireDateTime(ad_model, null);
      }else{
          ret = true;
      }

      return ret;
    }


    public void getAppliList(final ValdelixNetworkHandler handler) {
        String url = null;
        // The cache key is the SDK type name followed by "_R7" for both reward and recommend, and
        // a cached list is returned without checking the SDK type or making a request.
        JSONArray list = (JSONArray)ValdelixCache.getCache(_sdkType.getTypeName() + "_R7");
        if (list != null)
        {
            LogUtils.debug("=== get Appli list (" + _sdkType.getTypeName() + ") : cached");
            if(handler != null){
                handler.onSuccess(list);
            }
            return;
        }
        if(_sdkType == SdkType.SDK_REWARD){
            url = ValdelixApiUrl.URL.REWARD_R7_APP_APPLIID_INDEX.getUrl();
        }else if(_sdkType == SdkType.SDK_RECOMMEND){
            url = ValdelixApiUrl.URL.RECOMMEND_L7_APP_ADID_INDEX.getUrl();
        }

        if(url == null)
        {
            if(handler != null)
            {
                handler.onFailure(new ValdelixException("SDK type mismatch"));
            }
            return;
        }

        LogUtils.debug(">>> get Appli list (" + _sdkType.getTypeName() + ")");
        ValdelixHttpClient client = this.getHttpClient();
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

        parameters.addAll(ValdelixSettings.getUaParamsGET());
        client.get(url, parameters, new ValdelixHttpJsonResponseHandler(){
            @Override
            protected void onSuccess(JSONObject responseJson) {
                try {
                    JSONArray list = responseJson.getJSONArray("list");
                    LogUtils.debug("<<< get Appli list (" + _sdkType.getTypeName() + ")");

                    // The list is cached before the handler is called, so later calls are answered
                    // from ValdelixCache. A response without a list array is reported as a failure
                    // and caches nothing.
                    ValdelixCache.setCache(_sdkType.getTypeName() + "_R7", list);

                    if(handler != null)
                    {
                        handler.onSuccess(list);
                    }
                } catch (JSONException e) {
                    if(handler != null)
                    {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable e, JSONObject responseJson){
                if(handler != null)
                {
                    handler.onFailure(e);
                }
            }
        });
    }

    /**
     * Every instance request goes through the client that belongs to this instance's SDK type.
     */
    protected ValdelixHttpClient getHttpClient() {
        return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
    }


    public boolean isInstalledAppli(String packageName) {
        return Utils.isInstalledAppli(packageName);
    }


    /**
     * Each SDK type gets its own private preferences file, named by the type name, a dot and the
     * app's package name.
     */
    public SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(_sdkType.getTypeName() + "." + context.getPackageName(), Context.MODE_PRIVATE);
    }

}

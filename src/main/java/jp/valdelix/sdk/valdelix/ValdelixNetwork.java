/*
 * Public entry points that start and resume the SDK modules and forward settings calls. initialize
 * guards against overlapping runs with the static initProcessing flag, checked through
 * ValdelixMutex. It then chains asynchronous steps, ValdelixCore then the analysis, recommend and
 * reward cores, each started from the previous step's onSuccess. Only after the last step succeeds
 * is the SDK marked initialized, the UDID handed to the caller and resume called. Any failure
 * stops the chain, reports once to the caller and clears initProcessing.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * このクラスには解析SDK、インセンティブSDKのソフトウェアインターフェイスが含まれます。
 * ソフトウェアインターフェイスの詳細はSDKリファレンスマニュアルを読んでください。
 */
public class ValdelixNetwork {

	/** 初期化処理中かどうか。 */
	private static Boolean initProcessing = false;

	/**
	 * SDKの初期化処理です。
	 * 
	 * Valdelix、解析、リコメンド、リワードの順に初期化します。
	 * 
	 * @param _context Context.
	 * @param _appliId Valdelix ID。SDK接続サービスに申請した際に発行された識別IDを指定します。
	 * @param _environment 実行環境。
	 * @param _handler 初期化処理の完了を受け取りたいハンドラを指定します。
	 *            成功時はUDIDを返します。
	 */
	public static void initialize(final Context _context,
			final String _appliId, final ValdelixConsts.Environment _environment,
			final ValdelixNetworkHandler _handler) {

		// On an unsupported Android version the caller gets a version error and nothing else runs,
		// so initProcessing is never set on this path.
		if (!Utils.isSupportedAndroidVersion()) {
			if(_handler != null){
				_handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		
		// The handlers are built in reverse order because each step's success starts the next one:
		// Valdelix core, then analysis, recommend, and reward last.
		ValdelixNetworkHandler rewardHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				
				// 内部的に初期化フラグをオンに更新
				ValdelixSettings.setIsInitialized(true);
				// The initialized flag is set and initProcessing cleared before resume() runs, so
				// by then the SDK is already marked initialized and no longer marked as
				// processing.
				if(_handler != null){
					_handler.onSuccess(ValdelixSettings.getUdid());
				}
				ValdelixNetwork.initProcessing = false;
				LogUtils.debug("########## initialize finished. ##########");
				
				// 初期化完了
				ValdelixNetwork.resume();
			}

			@Override
			public void onFailure(Throwable error) {
				if(_handler != null){
					// Each failure handler puts the stage name in front of the message so the
					// caller can tell which module failed. It also clears initProcessing;
					// otherwise check() below would keep returning false for later requests.
					_handler.onFailure(new ValdelixException("Reward: " + error.getMessage()));
				}
				ValdelixNetwork.initProcessing = false;
				LogUtils.debug("########## initialize failed (Reward). ##########");
			}
			
		};
		
		ValdelixNetworkHandler recommendHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				// Reward SDK の初期化処理
				RewardNetworkCore reward = new RewardNetworkCore();
				reward.initialize(rewardHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				if(_handler != null){
					_handler.onFailure(new ValdelixException("Recommend: " + error.getMessage()));
				}
				ValdelixNetwork.initProcessing = false;
				LogUtils.debug("########## initialize failed (Recommend). ##########");
			}
		};
		
		ValdelixNetworkHandler analysisHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				// Recommend SDK の初期化処理
				RecommendNetworkCore recommend = new RecommendNetworkCore();
				recommend.initialize(recommendHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				if(_handler != null){
					_handler.onFailure(new ValdelixException("Analysis: " + error.getMessage()));
				}
				ValdelixNetwork.initProcessing = false;
				LogUtils.debug("########## initialize failed (Analysis). ##########");
			}
		};
		
		ValdelixNetworkHandler initHandler = new ValdelixNetworkHandler() {
			
			@Override
			public void onSuccess(Object object) {
				String initFlg = Utils.getSharedPreferenceDataString(
							ValdelixConstsForSDK.SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg());
				// A stored init flag other than "1" aborts the chain with a not-available failure,
				// while a missing flag (null) lets analysis start. For example, "0" fails here,
				// but null or "1" continues.
				if(initFlg != null && !initFlg.equals("1")){
					if(_handler != null){
						_handler.onFailure(new ValdelixException("Valdelix Not available. "));
					}
					ValdelixNetwork.initProcessing = false;
					LogUtils.debug("########## Valdelix Not available (ValdelixCore). ##########");
				}else{
					// Analysis SDK の初期化処理
					AnalysisNetworkCore analysis = new AnalysisNetworkCore();
					analysis.initialize(analysisHandler);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if(_handler != null){
					_handler.onFailure(new ValdelixException("Valdelix: " + error.getMessage()));
				}
				ValdelixNetwork.initProcessing = false;
				LogUtils.debug("########## initialize failed (ValdelixCore). ##########");
			}
		};
		
		
		// check() is true only while no other initialize run is in progress, and onFinish receives
		// from ValdelixMutex the outcome of waiting for that condition.
		ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {
			
			@Override
			public void onFinish(boolean status) {
				if (status) {
					LogUtils.debug("########## initialize started. ##########");
					// Set before ValdelixCore.initialize so that a request arriving meanwhile sees
					// check() return false until this chain ends.
					ValdelixNetwork.initProcessing = true;
					// Valdelix SDK　の初期化
					ValdelixCore.initialize(_context, _appliId, _environment,
							initHandler);
				} else {
					// A false status means the wait never saw the flag clear: the caller gets an
					// unexpected error, and initProcessing is left as it was.
					if(_handler != null){
						_handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
					LogUtils.debug("########## initialize failed (timeout). ##########");
				}
			}
			
			@Override
			public boolean check() {
				return !ValdelixNetwork.initProcessing;
			}
		};

		LogUtils.debug("########## initialize requested. ##########");
		// check() reads the static field each time it is called, independently of the Boolean
		// value passed here.
		ValdelixMutex.WaitFor(initProcessing, InitProcessCheckHandler);
	}

	/**
	 * アプリが中断された状態からレジュームしたことを設定します。
	 */
	public static void resume() {
		
		// Returns silently when Utils.initCheck() fails; initialize itself calls resume once the
		// reward step succeeds.
		if(!Utils.initCheck()){
			return;
		}
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();
		// All restart work runs only after Udid.createUdid reports success; on failure nothing is
		// done and no error is surfaced.
		Udid.createUdid(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				// reward の起動処理
				RewardNetworkCore rewardNW = new RewardNetworkCore();
				rewardNW.makeInstalledPackagesCache();

				// リコメンドの起動処理
				RecommendNetworkCore recommendNW = new RecommendNetworkCore();
				recommendNW.makeInstalledPackagesCache();

				// 解析の起動処理
				AnalysisNetworkCore analysysNW = new AnalysisNetworkCore();
				// The analysis posts run after both installed-package caches are built, and the
				// recommend native ad cache is built last, after the ad view is brought to the
				// front.
				analysysNW.postFirstBootData();
				analysysNW.postDAUData();
				
				// 自作広告の起動処理
				ValdelixAdViewUtils.bringAdViewToFront();
				
				// リコメンドのキャッシュ情報の作成
				recommendNW.makeNativeAdDataCache();
			}
			
			@Override
			public void onFailure(Throwable error) {
				// 処理なし
			}
		});
	}
	
	/**
	 * ユーザIDを設定します。
	 * 
	 * ユーザ情報を送信し、ユーザIDが空でなければレジューム処理を行います。
	 * 
	 * @param user_id ユーザID 指定された値を設定します。
	 */
	public static void setUserId(String user_id){
		// Does nothing at all, not even storing the ID, when the SDK has not been initialized.
		if(Utils.initCheck()){
			LogUtils.debug("##### set userid = "+user_id);
			ValdelixSettings.setUserId(user_id);
			
			AnalysisNetworkCore analysisCore = new AnalysisNetworkCore();
			// User data is posted with no handler, so its outcome is not reported. resume follows
			// only for a non-empty ID, since TextUtils.isEmpty treats both null and the empty
			// string as empty.
			analysisCore.postUSERData(null);
			if(!TextUtils.isEmpty(user_id)){
				ValdelixNetwork.resume();
			}
		}
	}
	
	/**
	 * Activityからの戻り値を処理します。
	 * 
	 * 必ずActivityのonActivityResult()に挟んでください。
	 * 
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data the data
	 */
	public static void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		ValdelixCore.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * デバッグモード設定を有効化します。
	 * 
	 * 有効化することでDebugログが出力されます。
	 * 
	 * @param debug the new debug
	 */
	public static void setDebug(boolean debug) {
		ValdelixSettings.setDebug(debug);
	}

	/**
	 * デバッグモードが有効化されているかを返します。
	 * 
	 * @return boolean
	 */
	public static boolean isDebug() {
		return ValdelixSettings.isDebug();
	}

	/**
	 * SDKバージョンを返します。
	 * 
	 * @return SDKバージョン
	 */
	public static String getSdkVersion() {
		return ValdelixSettings.getSDKVersion();
	}

	/**
	 * SDKリビジョンを返します。
	 * 
	 * @return Valdelix SDKのリビジョン
	 */
	public static String getSdkRevision() {
		return ValdelixSettings.getSDKRevision();
	}

	/**
	 * UDIDを取得します。
	 * 
	 * @return UDID
	 */
	public static String getUdid() {
		return ValdelixSettings.getUdid();
	}

	/**
	 * (Optional)RequestCodeを設定します。
	 * 
	 * @param _rcode the new request code
	 */
	public static void setRequestCode(int _rcode) {
		ValdelixWorks.setRequestCode(_rcode);
	}

	/**
	 * (Optional)RequestCodeのレンジを指定します。
	 * 
	 * @param _rmin the r min
	 * @param _rmax the r max
	 */
	public static void setRequestCodeRange(int _rmin, int _rmax) {
		ValdelixWorks.setRequestCodeRange(_rmin, _rmax);
	}
	
	/**
	 * デバイス情報を収集し、ユーザ情報を送信します。
	 */
	public static void collectDeviceInfo(){
		// Unlike setUserId, this has no initCheck guard; device info is collected before the user
		// data is posted.
		ValdelixSettings.collectDeviceInfo();
		
		// ユーザ情報の送信
		AnalysisNetworkCore analysisCore = new AnalysisNetworkCore();
		analysisCore.postUSERData(null);
	}
}

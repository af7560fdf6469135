package jp.valdelix.sdk.analysis;

import android.app.Activity;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * このクラスには解析SDKのソフトウェアインターフェイスが含まれます。
 * ソフトウェアインターフェイスの詳細はAnalytics SDKリファレンスマニュアルを読んでください。
 */
public class AnalysisNetwork implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The Constant instance. */
	private static final AnalysisNetwork instance = new AnalysisNetwork();

	/** The Constant coreInstance. */
	private static AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();

	/**
	 * Gets the single instance of AnalysisNetwork.
	 * 
	 * @return single instance of AnalysisNetwork
	 */
	public static AnalysisNetwork getInstance() {
		return instance;
	}

	/**
	 * Instantiates a new analysis network.
	 */
	private AnalysisNetwork() {
	}

	/**
	 * 到達（結果）の計測をします。
	 * 
	 * @param result_id
	 *            到達（結果）のIDを指定します。
	 * @param _handler
	 *            サーバーとの連携完了後に受け取りたいハンドラを登録します。
	 */
	public static void postReachPointData(String result_id,
			ValdelixNetworkHandler _handler) {
		// All calls share one static core object, so every caller goes through the same
		// AnalysisNetworkCore state.
		coreInstance.postReachPointData(result_id, _handler);
	}

	/**
	 * ハンドラを使ってブラウザを開く際利用するメソッドです。 受け取ったアドレスは ブラウザ（外部）で開きます。
	 * 
	 * @param activity
	 *            呼び出し元のアクティビティが必要です。
	 * @param _appliId
	 *            SDK接続サービスに申請した際に発行された識別IDを指定します。
	 * @param _environment
	 *            実行環境を指定します。
	 * @param _handler
	 *            サーバーとの連携完了後に受け取りたいハンドラを登録します。
	 */
	public static void openExternalWebBrowser(Activity activity,
			String _appliId, ValdelixConsts.Environment _environment,
			ValdelixNetworkHandler _handler) {
		LogUtils.debug("appliId:" + _appliId + " env:" + _environment);

		// Settings are initialised here rather than relying on a prior initialize() call, so this
		// entry point works before the SDK is set up; the core call below depends on this order.
		ValdelixSettings.init(activity, _appliId, _environment);
		// Runs after settings init and before the core call, so the availability check has the
		// activity and the stored settings when the browser URL is built.
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
		coreInstance.openExternalWebBrowserCore(activity, _handler);
	}

	/**
	 * ハンドラを使ってブラウザを開く際利用するメソッドです。 受け取ったアドレスは ブラウザ（外部）で開きます。
	 * valdelixIdをパラメータとして付加します。
	 * 
	 * @param activity
	 *            呼び出し元のアクティビティが必要です。
	 * @param _appliId
	 *            SDK接続サービスに申請した際に発行された識別IDを指定します。
	 * @param _environment
	 *            実行環境を指定します。
	 * @param _handler
	 *            サーバーとの連携完了後に受け取りたいハンドラを登録します。
	 */
	public static void openWebBrowserWithAppliId(Activity activity,
			String _appliId, ValdelixConsts.Environment _environment,
			ValdelixNetworkHandler _handler) {
		LogUtils.debug("appliId:" + _appliId + " env:" + _environment);

		// Same order as openExternalWebBrowser: init settings, check Play Services, then open;
		// swapping the steps would let the core run against unset settings.
		ValdelixSettings.init(activity, _appliId, _environment);
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
		coreInstance.openWebBrowserWithAppliIdCore(activity, _handler);
	}

	/**
	 * オリジナル広告の表示をカウント用サーバーへPOSTします。
	 * 対応OSバージョンでない場合、または初期化されていない場合は何もしません。
	 * 
	 * @param _sdk_type
	 *            SDK種類に定義されているArgumentコードを使用してください。
	 * @param _system
	 *            仕様固定（android）です。
	 * @param _ad_type
	 *            広告形態のArgumentコードを使用してください。
	 * @param _impression_id
	 *            インプレッション固有のIDを指定します。
	 * @param _ad_model
	 *            広告原資のArgumentコードを使用してください。
	 * @param _ad_location
	 * @param _appli_id_to_list
	 * @param _creative_id_list
	 * @param _incentive_type_list
	 * @param _install_flg_list
	 * @param _handler
	 *            サーバーとの連携完了後に受け取りたいハンドラを登録します。
	 */
	public static void showOwnAd(ValdelixConstsForSDK.SdkType _sdk_type, String _system,
			int _ad_type, String _impression_id, int _ad_model,
			String _ad_location, List<String> _appli_id_to_list,
			List<String> _creative_id_list, List<String> _incentive_type_list,
			List<String> _install_flg_list,
			ValdelixNetworkHandler _handler) {

		// Returns silently on an unsupported OS version without calling the handler, so callers
		// get no callback in that case.
		if (!Utils.isSupportedAndroidVersion()) {
			return;
		}
		// initCheck receives the handler, so if the SDK is not yet initialised the handler may be
		// notified there; either way nothing is posted.
		if (!Utils.initCheck(_handler)) {
			return;
		}

		// The four lists are passed through as given; their lengths and nulls are not checked
		// here.
		coreInstance.showOwnAd(_sdk_type, _system, _ad_type, _impression_id,
				_ad_model, _ad_location, _appli_id_to_list,
				_creative_id_list, _incentive_type_list, _install_flg_list,
				_handler);
	}

	/**
	 * オリジナル広告のタッチカウントをカウント用サーバーへPOSTします。
	 * 対応OSバージョンでない場合、または初期化されていない場合は何もしません。
	 * 
	 * @param _sdk_type
	 *            SDK種類に定義されているArgumentコードを使用してください。
	 * @param _system
	 *            仕様固定（android）です。
	 * @param _ad_type
	 *            広告形態のArgumentコードを使用してください。
	 * @param _impression_id
	 *            インプレッション固有のIDを指定します。
	 * @param _ad_model
	 *            広告原資のArgumentコードを使用してください。
	 * @param _ad_location
	 * @param _appli_id_to
	 * @param _creative_id
	 * @param _display_number
	 * @param _incentive_type
	 * @param _install_flg
	 * @param _handler
	 *            サーバーとの連携完了後に受け取りたいハンドラを登録します。
	 */
	public static void touchOwnAd(ValdelixConstsForSDK.SdkType _sdk_type, String _system,
			int _ad_type, String _impression_id, int _ad_model,
			String _ad_location, int _appli_id_to,
			String _creative_id, int _display_number, String _incentive_type,
			int _install_flg, ValdelixNetworkHandler _handler) {

		// Same guards as showOwnAd: no callback on an unsupported OS, and no post before
		// initialisation.
		if (!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if (!Utils.initCheck(_handler)) {
			return;
		}

		coreInstance.touchOwnAd(_sdk_type, _system, _ad_type, _impression_id,
				_ad_model, _ad_location, _appli_id_to,
				_creative_id, _display_number, _incentive_type, _install_flg,
				_handler);
	}

}

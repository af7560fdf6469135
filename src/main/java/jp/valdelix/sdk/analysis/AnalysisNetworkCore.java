/*
 * Sends analysis events and own-ad display and tap reports to the server, and decides when to open
 * an external browser for conversion tracking. The event methods go through postAnalysisData,
 * which hands Udid.createUdid a sub handler and builds the request only inside that handler's
 * onSuccess, so the UDID is read after the creation step reports back. The browser flow runs from
 * getAnalysisBrowserStatus to openWebBrowserWithSyncUrl, keeping first-open, version and ad ID
 * state AES-encrypted in the shared preferences held by _work; the first-boot and daily-report
 * flags are stored the same way. Own-ad reports wait on waitForLogin and post only after a Boolean
 * true login result. Callers' handlers are optional: every call to one is guarded by a null check.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts.ActionType;
import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisNetworkCore extends ValdelixCore {

	/**
	 * Points _work at this SDK type's preference file, which the first-boot, DAU and browser flags
	 * below all read and write through.
	 */
	public AnalysisNetworkCore() {
		_work = new ValdelixWorks();
		_sdkType = AnalysisNetworkConsts.sdkType;

		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * Does no setup between the two log lines and reports Boolean true at once, so a caller
	 * waiting on this step continues straight away.
	 */
	public void initialize(final ValdelixNetworkHandler handler) {
		LogUtils.debug("########## analysis initialize started. ##########");

		LogUtils.debug("########## analysis initialize finished. ##########");

		// アナリシスSDKの初期化完了を通知します。
		if (null != handler) {
			handler.onSuccess(true);
		}
	}

	/**
	 * アナリシスデータ送信系の基本部分
	 * 
	 * @param action_type
	 *            送信種別
	 * @param result_id
	 *            送る値
	 * @param handler
	 *            送信結果を受け取るハンドラ
	 */
	public void postAnalysisData(final ActionType action_type,
			final String result_id, final ValdelixNetworkHandler handler) {
		// All request building happens in this handler, which is given to createUdid below, so
		// ValdelixSettings.getUdid() is read only after the UDID step reports success; if that
		// step fails, the failure is logged and passed on and no request is sent.
		ValdelixNetworkHandler postAnalysisDataSubHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				parameters.add(new BasicNameValuePair("udid", ValdelixSettings
						.getUdid()));
				parameters.add(new BasicNameValuePair("action_type",
						action_type.getCodeString()));
				// A null or empty result_id is left out instead of being sent empty; FIRST_BOOT,
				// REGIST_DAU and SET_USERID always pass null here.
				if (!TextUtils.isEmpty(result_id)) {
					parameters.add(new BasicNameValuePair("result_id",
							result_id));
				}
				if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
					parameters.add(new BasicNameValuePair("user_id",
							ValdelixSettings.getUserId()));
				}
				// The advertising ID goes out as udid_src here, while the browser URL requests
				// send it as idfa.
				if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
					parameters.add(new BasicNameValuePair("udid_src",
							GoogleAdvertisingId.getAdId()));
				}
				// Only the daily report carries the device model and device name from Build.
				if (action_type == ActionType.REGIST_DAU) {
					parameters.add(new BasicNameValuePair("model", Build.MODEL));
					parameters.add(new BasicNameValuePair("device",
							Build.DEVICE));
				}
				parameters.addAll(ValdelixSettings.getUaParamsPOST());

				ValdelixHttpClient client = getHttpClient();
				client.post(URL.ANALYSIS_AN1_REGIST.getUrl(), parameters,
						new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(JSONObject responseJson) {
								try {
									// Success needs status true and error_code equal to that exact
									// string; any other reply becomes VALDELIX_UNEXPECTED_ERROR,
									// and a missing or mistyped key throws JSONException, which is
									// handed to the handler instead.
									if (responseJson.getBoolean("status")
											&& "100000000"
													.equals(responseJson
															.getString("error_code"))) {
										if (null != handler) {
											// The caller gets null, not the reply body.
											handler.onSuccess(null);
										}
									} else {
										if (null != handler) {
											handler.onFailure(new ValdelixException(
													ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
										}
									}
								} catch (JSONException e) {
									LogUtils.printStackTrace(e);
									if (null != handler) {
										handler.onFailure(e);
									}
								}
							}

							// Transport or HTTP failures arrive here, with the reply body if there
							// is one; only the Throwable is passed on.
							@Override
							protected void onFailure(Throwable e,
									JSONObject responseJson) {
								LogUtils.printStackTrace(e);
								if (null != handler) {
									handler.onFailure(e);
								}
							}
						});
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};

		// アナリシスのパラメータUDIDを保持するため、先にUDIDを生成
		Udid.createUdid(postAnalysisDataSubHandler);
	}

	/**
	 * Asks the server whether browser conversion is on and, depending on the stored state, opens
	 * the sync URL through openWebBrowserWithSyncUrl, which is what answers the handler when a
	 * browser opens.
	 */
	public void getAnalysisBrowserStatus(final Activity activity,
			final ValdelixNetworkHandler handler) {
		ValdelixNetworkHandler browserStatusSubHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				// Unlike postAnalysisData, this request carries only the GET user-agent parameters
				// and no UDID, although the UDID step still runs first.
				parameters.addAll(ValdelixSettings.getUaParamsGET());

				ValdelixHttpClient client = getHttpClient();
				client.get(URL.ANALYSIS_AN7_BROWSER_STATUS.getUrl(),
						parameters, new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(JSONObject responseJson) {
								try {
									if (responseJson.getBoolean("status")
											&& "100000000"
													.equals(responseJson
															.getString("error_code"))) {
										// A browser value of "0" turns the feature off; "1" and
										// any other value go on to the stored-state check.
										if (!"0".equals(responseJson
												.getString("browser"))) {
											// Both fields are set again so that the reads and
											// writes below use this SDK's preference file,
											// whatever _sdkType holds when the reply arrives.
											_sdkType = AnalysisNetworkConsts.sdkType;
											_work.setSharedPreferences(Utils
													.getSDKSharedPreferences(_sdkType));

											// 保存されている値の取得と解読
											String browserFirst_buf = _work
													.getSharedPrefs(AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_FIRST);
											String browserVersion_buf = _work
													.getSharedPrefs(AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_VERSION);
											String browserIdfa_buf = _work
													.getSharedPrefs(AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_IDFA);
											String browserFirst = null;
											String browserVersion = null;
											String browserIdfa = null;
											// Each stored value is decrypted with its own key; an
											// entry that was never written stays null, and a null
											// first flag is then treated as "0", meaning the
											// browser was never opened.
											if (browserFirst_buf != null) {
												browserFirst = EncryptionUtils
														.decryptAES128(
																AnalysisNetworkConsts
																		.getSharedKeyOfBrowserConversionFirst(),
																browserFirst_buf);
											}
											if (browserVersion_buf != null) {
												browserVersion = EncryptionUtils
														.decryptAES128(
																AnalysisNetworkConsts
																		.getSharedKeyOfBrowserConversionVersion(),
																browserVersion_buf);
											}
											if (browserIdfa_buf != null) {
												browserIdfa = EncryptionUtils
														.decryptAES128(
																AnalysisNetworkConsts
																		.getSharedKeyOfBrowserConversionIdfa(),
																browserIdfa_buf);
											}
											String idfa_now = GoogleAdvertisingId
													.getAdId();

											if (browserFirst == null) {
												browserFirst = "0";
											}
											// TextUtils.equals treats two nulls as equal, so a
											// device with no ad ID now and none stored counts as
											// unchanged. Example: stored first "1", stored ad ID A
											// and current ad ID B opens the browser again; A and A
											// falls through to the else branch.
											if ("0".equals(browserFirst)
													|| !TextUtils.equals(browserIdfa,
															idfa_now)) {
												// 初回 or 前と広告IDが変わって→ブラウザ開いてコンバージョン送らせる
												LogUtils.debug("browserFirst IN");

												// URLを取得してブラウザ起動
												openWebBrowserWithSyncUrl(
														activity, handler);
												// 状態を保存
												_work.putSharedPrefs(
														AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_FIRST,
														EncryptionUtils
																.encryptAES128(
																		AnalysisNetworkConsts
																				.getSharedKeyOfBrowserConversionFirst(),
																		"1"));
												// These writes run right after the URL request is
												// started, without waiting for its result, so the
												// saved first flag, the version from this status
												// reply and the current ad ID are stored whether or
												// not the browser ends up opening.
												_work.putSharedPrefs(
														AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_VERSION,
														EncryptionUtils
																.encryptAES128(
																		AnalysisNetworkConsts
																				.getSharedKeyOfBrowserConversionVersion(),
																		responseJson
																				.getString("version")));
												_work.putSharedPrefs(
														AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_IDFA,
														EncryptionUtils
																.encryptAES128(
																		AnalysisNetworkConsts
																				.getSharedKeyOfBrowserConversionIdfa(),
																		idfa_now));

											} else {
												// すでに開いたことあり→browserが1以外でversionが変わった時のみブラウザを開く
												if ("1".equals(responseJson
														.getString("browser"))) {
													// Browser "1" with an unchanged first flag and ad ID
													// only logs, so once opened it is not reopened while
													// the value stays "1".
													LogUtils.debug("browser ON");
												} else {
													LogUtils.debug("browser Corecion");
													// A stored version that was never written is null,
													// so any response version counts as changed.
													// Example: browser "2", stored version "3" and
													// response version "4" opens the browser and stores
													// "4"; response version "3" only logs.
													if (!responseJson
															.getString(
																	"version")
															.equals(browserVersion)) {
														// URLを取得してブラウザ起動
														openWebBrowserWithSyncUrl(
																activity,
																handler);

														// 状態を保存
														_work.putSharedPrefs(
																AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_FIRST,
																EncryptionUtils
																		.encryptAES128(
																				AnalysisNetworkConsts
																						.getSharedKeyOfBrowserConversionFirst(),
																				"1"));
														// These are the same three writes as in the
														// first-open branch, run at the same point relative
														// to the asynchronous open.
														_work.putSharedPrefs(
																AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_VERSION,
																EncryptionUtils
																		.encryptAES128(
																				AnalysisNetworkConsts
																						.getSharedKeyOfBrowserConversionVersion(),
																				responseJson
																						.getString("version")));
														_work.putSharedPrefs(
																AnalysisNetworkConsts.KEY_OF_BROWSER_CONVERSION_IDFA,
																EncryptionUtils
																		.encryptAES128(
																				AnalysisNetworkConsts
																						.getSharedKeyOfBrowserConversionIdfa(),
																				idfa_now));

														// Returns so the fall-through log below is skipped.
														// Only the two opening branches answer the handler,
														// through openWebBrowserWithSyncUrl. When "browser" is
														// "0", or nothing opens, the caller receives no callback.
														return;
													}
												}
												// 先の条件はずれる
												LogUtils.debug("browser all out");
											}
										} else {
											LogUtils.debug("browser sutaus OFF");
										}
									} else {
										if (null != handler) {
											handler.onFailure(new ValdelixException(
													ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
										}
									}
								} catch (JSONException e) {
									LogUtils.printStackTrace(e);
									if (null != handler) {
										handler.onFailure(e);
									}
								}
							}

							@Override
							protected void onFailure(Throwable e,
									JSONObject responseJson) {
								LogUtils.printStackTrace(e);
								if (null != handler) {
									handler.onFailure(e);
								}
							}
						});
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};

		// アナリシスのパラメータUDIDを保持するため、先にUDIDを生成
		Udid.createUdid(browserStatusSubHandler);
	}

	/**
	 * ブラウザ起動を行います 外部ブラウザにUDIDを渡して開きます。
	 * 
	 * @param activity
	 *            startActivityをコールさせる元のアクティビティ
	 * @param handler
	 *            ブラウザの起動の結果を受け取るアプリが設定するハンドラ ブラウザの起動の成功時はSuccess, 失敗時は原因が渡されてくるFailure
	 */
	public void openWebBrowserWithSyncUrl(final Activity activity,
			final ValdelixNetworkHandler handler) {
		// This method does not run Udid.createUdid itself; it reads whatever UDID ValdelixSettings
		// holds at call time, which in the status flow was created just before the status request.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("udid", ValdelixSettings
				.getUdid()));
		if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
			parameters.add(new BasicNameValuePair("idfa", GoogleAdvertisingId
					.getAdId()));
		}
		parameters.addAll(ValdelixSettings.getUaParamsGET());
		ValdelixHttpClient client = getHttpClient();
		client.get(URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), parameters,
				new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject responseJson) {
						try {
							if (responseJson.getBoolean("status")
									&& "100000000"
											.equals(responseJson
													.getString("error_code"))) {
								// The reply's url field is parsed and given to ACTION_VIEW, so the
								// system chooses the app that shows it; handler.onSuccess runs
								// only after startActivity returns.
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(responseJson
														.getString("url")));
								activity.startActivity(intent);
								if (null != handler) {
									handler.onSuccess(null);
								}
							} else {
								if (null != handler) {
									handler.onFailure(new ValdelixException(
											ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (null != handler) {
								handler.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(Throwable e, JSONObject responseJson) {
						LogUtils.printStackTrace(e);
						if (null != handler) {
							handler.onFailure(e);
						}
					}
				});
	}

	/**
	 * Sends the same request as openWebBrowserWithSyncUrl, but after the UDID step, and passes the
	 * URL on instead of opening it.
	 */
	public void getAnalysisBrowserUrl(final Activity activity,
			final ValdelixNetworkHandler handler) {
		ValdelixNetworkHandler browserUrlSubHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				parameters.add(new BasicNameValuePair("udid", ValdelixSettings
						.getUdid()));
				if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
					parameters.add(new BasicNameValuePair("idfa",
							GoogleAdvertisingId.getAdId()));
				}
				parameters.addAll(ValdelixSettings.getUaParamsGET());

				ValdelixHttpClient client = getHttpClient();
				client.get(URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), parameters,
						new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(JSONObject responseJson) {
								try {
									if (responseJson.getBoolean("status")
											&& "100000000"
													.equals(responseJson
															.getString("error_code"))) {

										LogUtils.debug("url:"
												+ responseJson.getString("url"));
										if (null != handler) {
											// The handler receives the URL as a String, read from
											// the reply a second time after logging.
											handler.onSuccess(responseJson
													.getString("url"));
										}
									} else {
										if (null != handler) {
											handler.onFailure(new ValdelixException(
													ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
										}
									}
								} catch (JSONException e) {
									LogUtils.printStackTrace(e);
									if (null != handler) {
										handler.onFailure(e);
									}
								}
							}

							@Override
							protected void onFailure(Throwable e,
									JSONObject responseJson) {
								LogUtils.printStackTrace(e);
								if (null != handler) {
									handler.onFailure(e);
								}
							}
						});
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};

		// アナリシスのパラメータUDIDを保持するため、先にUDIDを生成
		Udid.createUdid(browserUrlSubHandler);
	}

	/**
	 * ファーストブートデータを送ります
	 */
	public void postFirstBootData() {
		// A stored flag that decrypts to anything but "1" leads to a send, and any exception while
		// reading or decrypting is swallowed and leads to a send too, so an unreadable flag costs
		// at most a duplicate report.
		try {
			String sendAlready = _work.getSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT);
			if (sendAlready != null && "1".equals(EncryptionUtils
					.decryptAES128(
							AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(),
							sendAlready))) {
				return;
			}
		} catch (Exception e) {
			// 判定できない場合は送信する
		}
		LogUtils.debug("Analysis FirstBoot: udid="
				+ ValdelixSettings.getUdid());
		// No handler is exposed to the caller. The flag is stored only on success, so a failed
		// send is retried on the next call, and two calls made before the first reply both send.
		postAnalysisData(ActionType.FIRST_BOOT, null,
				new ValdelixNetworkHandler() {

					@Override
					public void onSuccess(Object response) {
						_work.putSharedPrefs(
								AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT,
								EncryptionUtils
										.encryptAES128(
												AnalysisNetworkConsts
														.getSharedPrefKeyFirstBoot(),
												"1"));
					}

					@Override
					public void onFailure(Throwable e) {
						// 失敗したのでデータ保存しない(次回に再送)
					}

				});
	}

	/**
	 * DAUデータを送ります
	 */
	public void postDAUData() {
		// The day key is the eight-digit local calendar date in the device's default time zone;
		// Locale.US keeps the digits ASCII whatever the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
				java.util.Locale.US);
		final String todayDate = sdf.format(Calendar.getInstance().getTime());
		// The send is skipped only when the stored day decrypts to today and no UDID reset is
		// pending; a reset forces a second report on the same day.
		try {
			// 日付が変わっているかチェック

			String sendDate = _work.getSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE);

			// 今日すでに送信済みで、udid_resetもしていない場合は送信不要
			if ((sendDate != null && todayDate
					.equals(EncryptionUtils.decryptAES128(
							AnalysisNetworkConsts.getSharedPrefKeyRegistDate(),
							sendDate))) && !(ValdelixSettings.isUdidReset())) {
				return;
			}
		} catch (Exception e) {
			// 判定できない場合は送信する
		}

		// データがない、日付が変わっている、またはudid_resetしているので送信
		LogUtils.debug("Analysis DAU: udid="
				+ ValdelixSettings.getUdid());
		// The stored day and the reset flag change only on success, so after a failed send the
		// next call sends again.
		postAnalysisData(ActionType.REGIST_DAU, null,
				new ValdelixNetworkHandler() {

					@Override
					public void onSuccess(Object response) {
						// The day recorded is the day the report was sent, also when the reply
						// arrives after midnight.
						// 今日は送ったよ
						_work.putSharedPrefs(
								AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE,
								EncryptionUtils
										.encryptAES128(
												AnalysisNetworkConsts
														.getSharedPrefKeyRegistDate(),
												todayDate));
						// udid_resetフラグをリセット
						ValdelixSettings.setIsUdidReset(false);
					}

					@Override
					public void onFailure(Throwable e) {
						// 失敗したのでデータ保存しない(次回に再送)
					}

				});

	}

	/**
	 * RPデータを送ります
	 * 
	 * @param result_id
	 *            送る値
	 * @param handler
	 *            コンバージョン送信結果を受け取るアプリが設定するハンドラ
	 */
	public void postReachPointData(String result_id,
			final ValdelixNetworkHandler handler) {
		// The result_id is passed through unchanged; a null or empty one is sent without the
		// result_id parameter.
		postAnalysisData(ActionType.REACH_POINT, result_id, handler);
	}

	/**
	 * SetUserIdを呼び出した際にSetUserIdのコンバージョンを送信します
	 * 
	 * @param handler
	 *            コンバージョン送信結果を受け取るアプリが設定するハンドラ
	 */
	public void postUSERData(final ValdelixNetworkHandler handler) {
		// No value comes from this call: postAnalysisData adds the user ID that ValdelixSettings
		// holds when the request is built, and leaves it out when it is empty.
		postAnalysisData(ActionType.SET_USERID, null, handler);
	}

	/**
	 * 外部ブラウザを開きます
	 * 
	 * @param activity
	 * @param handler
	 */
	public void openExternalWebBrowserCore(final Activity activity,
			final ValdelixNetworkHandler handler) {
		// Only delegates; the server status and the stored state in getAnalysisBrowserStatus
		// decide whether a browser opens.
		getAnalysisBrowserStatus(activity, handler);
	}

	/**
	 * ブラウザ用URLを取得してハンドラに渡します。
	 * 
	 * @param activity
	 * @param handler
	 */
	public void openWebBrowserWithAppliIdCore(final Activity activity,
			final ValdelixNetworkHandler handler) {

		// Only delegates; the handler receives the URL string and nothing is opened.
		getAnalysisBrowserUrl(activity, handler);

	}

	/**
	 * The request is built at once, and waitForLogin later calls onLoginHandler, which posts it
	 * only on a Boolean true result. All four lists must be non-null; each element becomes its own
	 * entry under a key ending in [], so two application IDs give two appli_id_to_list[] entries,
	 * and the list lengths are not checked against each other.
	 */
	public void showOwnAd(final SdkType sdktype, final String system,
			int ad_type, String impression_id, int ad_model,
			String ad_location, List<String> appli_id_to_list,
			List<String> creative_id_list, List<String> incentive_type_list,
			List<String> install_flg_list,
			final ValdelixNetworkHandler handler) {

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("system", system));
		parameters.add(new BasicNameValuePair("ad_type", String
				.valueOf(ad_type)));
		parameters.add(new BasicNameValuePair("impression_id", impression_id));
		parameters.add(new BasicNameValuePair("ad_model", String
				.valueOf(ad_model)));
		parameters.add(new BasicNameValuePair("ad_location", ad_location));
		for (int i = 0; i < appli_id_to_list.size(); i++) {
			parameters.add(new BasicNameValuePair("appli_id_to_list[]",
					appli_id_to_list.get(i)));
		}
		for (int i = 0; i < creative_id_list.size(); i++) {
			parameters.add(new BasicNameValuePair("creative_id_list[]",
					creative_id_list.get(i)));
		}
		for (int i = 0; i < incentive_type_list.size(); i++) {
			parameters.add(new BasicNameValuePair("incentive_type_list[]",
					incentive_type_list.get(i)));
		}
		for (int i = 0; i < install_flg_list.size(); i++) {
			String install_flg = "";
			// The callers give "1" for an installed target (checkInstall() ? "1" : "0"); any other
			// value becomes "0".
			if (install_flg_list.get(i).equals("1")) {
				install_flg = "1";
			} else {
				install_flg = "0";
			}
			parameters.add(new BasicNameValuePair("install_flg_list[]",
					install_flg));
		}

		parameters.addAll(ValdelixSettings.getUaParamsPOST());
		LogUtils.debug("-- showOwnAd call API --");
		LogUtils.debug("url   :" + URL.ANALYSIS_AN2_LIST_REGIST.getUrl());
		LogUtils.debug("params:" + parameters.toString());
		// The login callback captures this final reference; it points at the same list, which is
		// not changed after this point.
		final List<BasicNameValuePair> params = parameters;

		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					// Success is judged by error_code alone and status is not read; the handler
					// receives the whole reply object, which is then logged with four-space
					// indentation.
					if ("100000000"
							.equals(responseJson.getString("error_code"))) {
						if (null != handler) {
							handler.onSuccess(responseJson);
						}
						LogUtils.debug(responseJson.toString(4));
					} else {
						if (null != handler) {
							handler.onFailure(new ValdelixException(
									ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
						LogUtils.debug(responseJson.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (null != handler) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				LogUtils.debug("########## Error : showOwnAd Error. ##########");
				// The reply body may be null on a failure, so the log falls back to null instead
				// of calling toString.
				LogUtils.debug(null == responseJson ? null : responseJson
						.toString());
				LogUtils.printStackTrace(e);
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};

		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				// Anything but Boolean true, including null or a non-Boolean result, fails with
				// "Login failed". The client comes from getValdelixHttpClientInstance for the
				// caller's sdktype, not from this core's getHttpClient().
				if (result instanceof Boolean && (Boolean) result) {
					ValdelixHttpClient client = ValdelixHttpClient
							.getValdelixHttpClientInstance(sdktype);
					client.post(URL.ANALYSIS_AN2_LIST_REGIST.getUrl(), params,
							jsonhandler);
				} else {
					if (null != handler) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};
		waitForLogin(onLoginHandler, sdktype);
	}

	/**
	 * Follows the same login-gated flow as showOwnAd for a single tapped ad: the int arguments are
	 * sent as decimal strings, install_flg is sent as given without the "1"/"0" mapping, and the
	 * handler gets null on success instead of the reply.
	 */
	public void touchOwnAd(final SdkType sdktype, final String system,
			int ad_type, String impression_id, int ad_model,
			String ad_location, int appli_id_to, String creative_id,
			int display_number, String incentive_type, int install_flg,
			final ValdelixNetworkHandler handler) {

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("system", system));
		parameters.add(new BasicNameValuePair("ad_type", String
				.valueOf(ad_type)));
		parameters.add(new BasicNameValuePair("impression_id", impression_id));
		parameters.add(new BasicNameValuePair("ad_model", String
				.valueOf(ad_model)));
		parameters.add(new BasicNameValuePair("ad_location", ad_location));
		parameters.add(new BasicNameValuePair("appli_id_to", String
				.valueOf(appli_id_to)));
		parameters.add(new BasicNameValuePair("creative_id", creative_id));
		parameters.add(new BasicNameValuePair("display_number", String
				.valueOf(display_number)));
		parameters.add(new BasicNameValuePair("incentive_type", incentive_type));
		parameters.add(new BasicNameValuePair("install_flg", String
				.valueOf(install_flg)));
		parameters.addAll(ValdelixSettings.getUaParamsPOST());
		LogUtils.debug("-- touchOwnAd call API --");
		LogUtils.debug("url   :" + URL.ANALYSIS_AN3_CLICK_REGIST.getUrl());
		LogUtils.debug("params:" + parameters.toString());
		final List<BasicNameValuePair> params = parameters;

		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					// As in showOwnAd, only error_code decides success here.
					if ("100000000"
							.equals(responseJson.getString("error_code"))) {
						if (null != handler) {
							handler.onSuccess(null);
						}
					} else {
						if (null != handler) {
							handler.onFailure(new ValdelixException(
									ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (null != handler) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				LogUtils.printStackTrace(e);
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};

		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				if (result instanceof Boolean && (Boolean) result) {
					ValdelixHttpClient client = ValdelixHttpClient
							.getValdelixHttpClientInstance(sdktype);
					client.post(URL.ANALYSIS_AN3_CLICK_REGIST.getUrl(), params,
							jsonhandler);
				} else {
					if (null != handler) {
						handler.onFailure(new ValdelixException(
								"Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (null != handler) {
					handler.onFailure(e);
				}
			}
		};
		// Nothing is sent until the login callback runs; a login failure reaches handler.onFailure
		// with its original cause.
		waitForLogin(onLoginHandler, sdktype);
	}

}

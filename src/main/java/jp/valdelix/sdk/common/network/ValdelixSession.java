/*
 * Runs the login session for the reward and recommend SDK types. startSession waits on a static
 * lock until no login is in flight, then calls checkLoginStatus. If the local login flag is set,
 * the server is asked whether the session is still live; if the flag is clear or the server says
 * no, startLogin posts the parameters from makeLoginParams. A static in-flight flag, shared across
 * all instances and SDK types, serialises these steps: it is set before the login POST and cleared
 * on every response. Each outcome is written back to the per-type login flag in ValdelixSettings.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixSession  {

	/** To make login hash .*/
	private final static String lsk = "LOGIN_SECRET_KEY_PLACEHOLDER";

	/**
	 * Empty class; its only instance is a shared lock object handed to ValdelixMutex.
	 */
	private static class Locker {
	};

	/**
	 * Static, so sessions of every SDK type wait on the same lock.
	 */
	private static Locker loginLocker = new Locker();

	/**
	 * Polled by the check() of both waits. It is true from the start of the login request until a
	 * response arrives or the type check fails.
	 */
	private static boolean onLoginOnProcess = false;

	/**
	 * Selects the API URLs, the HTTP client and the login flag that this instance reads and
	 * writes.
	 */
	private SdkType _sdkType = null;	

	/**
	 * initialize
	 * @param sdkType
	 */
	public ValdelixSession(SdkType sdkType) {
		super();
		_sdkType = sdkType;
	}
	
	/**
	 * Check the Login Status.
	 * Send the login request if there is no session.
	 * @param handler Completion handler.
	 */
	public void startSession(final ValdelixNetworkHandler handler) {
		LogUtils.debug("########## startSession called. ##########");
		
		// Final stage of startSession. It records the login outcome in the per-type flag before
		// notifying the caller, so later checkLoginStatus calls see the new state.
		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				LogUtils.debug("########## session start successful. ##########");
				ValdelixSettings.setIsLogin(_sdkType, true);
				if (handler != null) {
					handler.onSuccess(obj);
				}
			}
			@Override
			public void onFailure(Throwable error) {
				LogUtils.debug(error.getMessage());
				ValdelixSettings.setIsLogin(_sdkType, false);
				if (handler != null) {
					handler.onFailure(error);
				}			}
		};
		
		
		ValdelixNetworkHandler checkLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// Any non-Boolean result is treated as "not logged in".
				Boolean status = false;
				if (obj instanceof Boolean) {
					status = (Boolean)obj;
				}
				if (status) {
					LogUtils.debug("########## session already started. ##########");
					ValdelixSettings.setIsLogin(_sdkType, true);
					if (handler != null) {
						handler.onSuccess(obj);
					}
				} else {
					LogUtils.debug("########## no session found. create new session ##########");
					ValdelixSettings.setIsLogin(_sdkType, false);
					// The stale local flag has just been cleared. startLogin then takes its own
					// turn on the shared lock.
					startLogin(loginHandler);
				}			}
			@Override
			public void onFailure(Throwable error) {
				LogUtils.debug("########## session check failed. ##########");
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		ValdelixMutexCheckHandler loginProcessCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public void onFinish(boolean success) {
				// Runs the status check whatever value the success argument has.
				checkLoginStatus(checkLoginHandler);
			}

			@Override
			public boolean check() {
				// Keeps the check waiting while another caller's login request is outstanding.
				return !IsLoginProcess();
			}
		};

		ValdelixMutex.WaitFor(loginLocker, loginProcessCheckHandler);
	}
	
	protected void checkLoginStatus(final ValdelixNetworkHandler handler) {
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
		String url = null;
		
		// The preconditions are checked in order: a UDID for every type, then a non-empty user id
		// for reward only.
		final String udid = ValdelixSettings.getUdid();
		if (udid==null) {
			if (handler!=null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		} else if (_sdkType==SdkType.SDK_REWARD) {
			String userid = ValdelixSettings.getUserId();	// for reward
			if (TextUtils.isEmpty(userid)) {
				if (handler!=null) {
					handler.onFailure(new ValdelixException("userid required for reward login"));
				}
				return;
			}
		}
		
		// need not to login.
		if (!ValdelixSettings.isLogin(_sdkType)) {
			// When the local flag is false, this answers false without a network call, and
			// startSession then logs in.
			if (handler!=null) {
				handler.onSuccess(false);
			}
			return;
		}

		if (_sdkType == SdkType.SDK_REWARD) {
			url = ValdelixApiUrl.URL.REWARD_RA3_LOGIN_CHECK.getUrl();
		} else if (_sdkType == SdkType.SDK_RECOMMEND) {
			url = ValdelixApiUrl.URL.RECOMMEND_LA2_LOGIN_CHECK.getUrl();
		}
		// Any type other than reward or recommend leaves url null.
		if (url==null) {
			if (handler!=null) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
			}
			return;
		}
		
		client.get(url, null, new ValdelixHttpJsonResponseHandler() {
			
			@Override
			protected void onSuccess(JSONObject json) {
				try {
					LogUtils.debug(json.toString(4));
					// Both keys must be present and true. A missing key throws, and the catch
					// below reports it as a failure.
					if (json.getBoolean("status") && json.getBoolean("login_status")) {
						if (handler!=null) {
							handler.onSuccess(true);
						}
					} else {
						if (handler!=null) {
							handler.onSuccess(false);
						}
					}
				} catch (Exception e) {
					if (handler != null){
						handler.onFailure(e);
					}
				}			
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if (handler != null){
					handler.onFailure(error);
				}			
			}
		});

	}

	private static void SetLoginProcess(boolean inProcess) {
		onLoginOnProcess = inProcess;
	}

	private static boolean IsLoginProcess() {
		return onLoginOnProcess;
	}
	
	/**
	 * Login to oAuth authentication system.
	 * @param handler Completion handler.
	 */
	public void startLogin(final ValdelixNetworkHandler handler) {
		
		final SdkType fSdkType = _sdkType;
		ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject json) {
				// Cleared first so that every branch below, including the JSONException path,
				// releases waiting callers.
				SetLoginProcess(false);
			
				try {
					// Success needs status true and error_code "100000000". Otherwise error_code,
					// then kind, is checked. For example, status false with "202403001" gives
					// VALDELIX_AUTH_LOGIN_ERROR. A reply with neither known code and no "kind" key
					// throws and fails with that exception.
					if (        json.getBoolean("status")
							 && "100000000".equals(json.getString("error_code"))) {	// 100000000:Success
						// success
						ValdelixSettings.setIsLogin(_sdkType, true);
						LogUtils.debug("<<<<< login completed (" + _sdkType.getTypeName() + ")");
						handler.onSuccess(true);
					} else if ("202403001".equals(json.getString("error_code"))) {
						LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
					} else if ("parameter_error".equals(json.getString("kind"))) {
						LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));						
					} else {
						LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				SetLoginProcess(false);
				handler.onFailure(error);
			}
		};



		ValdelixMutexCheckHandler loginProcessCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public void onFinish(boolean success) {
				LogUtils.debug(">>>>> start login (" + _sdkType.getTypeName() + ")");
				// Set before the request is built, so other waiters stay blocked until a response
				// handler clears it.
				SetLoginProcess(true);

				String url;
				if (fSdkType == SdkType.SDK_REWARD) {
					url = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
				} else if (fSdkType == SdkType.SDK_RECOMMEND) {
					url = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
				} else {
					LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
					ValdelixNetworkHandler.sendFailure(handler, "SDK type mismatch");
					// No response handler will run on this path, so the flag must be cleared here.
					SetLoginProcess(false);
					return;
				}

				String _udid = ValdelixSettings.getUdid();
				String _userid = ValdelixSettings.getUserId();
				// rturl is null, so the login request carries no return URL.
				List<BasicNameValuePair> parameters = makeLoginParams(_sdkType, _udid, _userid, null);

				ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(fSdkType);
				client.post(url, parameters, responseHandler);

			}

			@Override
			public boolean check() {
				return !IsLoginProcess();
			}
		};

		// A missing UDID fails at once, without waiting on the lock or touching the in-flight
		// flag.
		if (ValdelixSettings.getUdid()==null) {
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		} else {
			ValdelixMutex.WaitFor(loginLocker, loginProcessCheckHandler);
		}
		
	}
	
	/**
	 * make Login API Parameters
	 * @param sdkType REWARD or RECOMMEND 
	 * @param udid device id
	 * @param userid user id
	 * @param rturl Return URL
	 * @return parameter list
	 */
	public static List<BasicNameValuePair> makeLoginParams(SdkType sdkType, String udid, String userid, String rturl) {

		// Resulting order: udid, optional user_id, optional rturl, signature for reward only, then
		// the UA parameters.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("udid", udid));

		if (userid!=null) {
			parameters.add(new BasicNameValuePair("user_id", userid));
		}

		if (rturl!=null) {
			parameters.add(new BasicNameValuePair("rturl", rturl));
		}
		
		if (sdkType==ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			// signature = SHA256(
			//					"key=value&" of (ua params + udid + user_id), sorted by "key=value"
			//					+ rot13(decrypted key))
			String encryptedKey = "0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132";
			
			// The signed set is the UA parameters plus udid and user_id. user_id is added even
			// when null and then appears as "user_id=null" in the signed string.
			ArrayList<BasicNameValuePair> keyParams = new ArrayList<BasicNameValuePair>(ValdelixSettings.getUaParamsPOST());
			keyParams.add(new BasicNameValuePair("udid", udid));
			keyParams.add(new BasicNameValuePair("user_id", userid));

			// The hex constant is decrypted with AES-128-ECB under lsk. The result is passed
			// through rot13 before it is appended.
			String rot13 = EncryptionUtils.decryptAES128ECB(lsk, encryptedKey);
			
			
			// sort by "key=value"
			Comparator<BasicNameValuePair> comparator = new Comparator<BasicNameValuePair>() {
				@Override
				public int compare(BasicNameValuePair lhs, BasicNameValuePair rhs) {
					StringBuilder lvalue = new StringBuilder(lhs.getName());
					lvalue.append("=");
					lvalue.append(lhs.getValue());
					
					StringBuilder rvalue = new StringBuilder(rhs.getName());
					rvalue.append("=");
					rvalue.append(rhs.getValue());
					
					// Whole "name=value" strings are compared, so equal names sort by value. For
					// example, "udid=x" precedes "user_id=y" because 'd' < 's'.
					return lvalue.toString().compareTo(rvalue.toString());
				}
			};
			
			Collections.sort(keyParams, comparator);
			StringBuilder keyValue = new StringBuilder();
			// Every pair ends with "&", so the key follows the last "&" directly, for example
			// "os=1&udid=abc&user_id=u1&" followed by the key.
			for(BasicNameValuePair p : keyParams) {
				keyValue.append(p.getName());
				keyValue.append("=");
				keyValue.append(p.getValue());
				keyValue.append("&");
			}
			keyValue.append(EncryptionUtils.rot13(rot13));
			
			// Utils.getHashSHA256 hashes the UTF-8 bytes and returns lowercase hex, 64 characters.
			String signature = Utils.getHashSHA256(keyValue.toString());
			parameters.add(new BasicNameValuePair("signature", signature));
		}
		// The UA parameters are sent for every SDK type. For reward they are also part of the
		// signed string above.
		parameters.addAll(ValdelixSettings.getUaParamsPOST());
		return parameters;
	}


}

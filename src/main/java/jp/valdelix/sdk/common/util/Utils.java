package jp.valdelix.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * Static helpers for device checks, SharedPreferences access, time formatting and hashing.
 */
public class Utils {

	/** Use Algo (SHA-256) */
	private static final String ALGO_USING = "SHA-256";

	/** Algo (SHA-256) */
	private static final String ALGO_SHA256 = "SHA-256";

	
	/**
	 * Whether possible external storage.
	 * True if it is possible to write .
	 */
	public static boolean canUseExternalStorage() {
		// Only MEDIA_MOUNTED counts. MEDIA_MOUNTED_READ_ONLY returns false, so true means
		// writable.
		String status = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(status)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * check Application is installed or not.
	 * @param pkgname package name
	 * @return true:installed app.
	 */
	public static boolean isInstalledAppli(String pkgname){
		// Any lookup exception, including NameNotFoundException or a null context, counts as not
		// installed; a null name returns false without a lookup.
		boolean isOk=false;
		try {
            if(pkgname!=null){
                ValdelixSettings.getContext().getPackageManager().getPackageInfo(pkgname, PackageManager.GET_META_DATA);
                isOk = true;
            }
		} catch (Exception e) {
		}
		return isOk;
	}


	
	/**
	 * Get a handle to the external storage directory.
	 * 
	 * @param applicationPackageName
	 *            Name package of application.
	 * @return Return a handle to the external storage directory.
	 */
	public static File getExternalStorageDirectoryHandle(String applicationPackageName) {
		return new File(Environment.getExternalStorageDirectory(), applicationPackageName);
	}

	/**
	 * Get the version of the application.
	 * 
	 * @return Application version
	 */
	public static String getAppVersion() {
		return getAppVersion(ValdelixSettings.getContext());
	}

	/**
	 * Get the version of the application.
	 * 
	 * @param context
	 *            Context
	 * @return Application version
	 */
	public static String getAppVersion(Context context) {
		// A null context gives "", the same as a failed package lookup.
		if (context == null) {
			return "";
		}

		PackageManager pkgMgr = context.getPackageManager();

		PackageInfo pkgInfo;
		String versionName = "";
		try {
			pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// Returns the numeric versionCode as text, e.g. 12 gives "12", not versionName.
			versionName = String.valueOf(pkgInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.printStackTrace(e);
		}

		return versionName;
	}

	/**
	 * Determination of OS version.
	 * 
	 * @return True if the OS is supported.
	 */
	public static boolean isSupportedAndroidVersion() {
		boolean isCanUse = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			isCanUse = true;
		}
		return isCanUse;
	}

	/**
	 * Is initialization of SDK has finished?
	 * 
	 */
	public static boolean isSDKInitialized() {
		return ValdelixSettings.isInitialized();
	}

	public static boolean isAdNativeInitialized() {
		return ValdelixAdViewOwn.IsInitialize();
	}

	/**
	 * Initialization check SDK.
	 * 
	 * It is check the following.
	 * 
	 * 1. Is currently valid OS version of SDK?
	 * 
	 * 2. Has the UDID been acquired?
	 * 
	 * @param handler Completion handler
	 */
	public static boolean initCheckSDK(ValdelixNetworkHandler handler) {
		// Checks the OS version, then the UDID. It returns at the first failure, so the handler is
		// called at most once.
		boolean bRet = true;

		if (!isSupportedAndroidVersion()) {
			// Android Version check. (Version of more than 2.2)
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			bRet = false;
			return bRet;
		}

		// Check for the UDID acquisition.
		if (ValdelixSettings.getUdid() == null) {
			LogUtils.debug("##### initCheckSDK failed (no UDID).");
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			bRet = false;
			return bRet;
		}

		return bRet;
	}

	/**
	 * Initialization check of SDK (No callback) .
	 * @return True if the initialization is complete.
	 */
	public static boolean initCheck() {
	    return initCheck((ValdelixNetworkHandler) null);
	}

	/**
	 * Initialization check of SDK.
	 * 1. Is currently valid OS version of SDK? 2. Whether completed initialization of SDK.
	 * @param handler Completion handler.
	 * @return True if the initialization is complete.
	 */
	public static boolean initCheck(ValdelixNetworkHandler handler) {
		return initCheck(handler, (ValdelixWebViewListener) null);
	}

    /**
     * Initialization check of SDK.
     * If there is an error display an error dialog .
     * @param listener Callback for the completion of the processing.
     * @return True if the initialization is complete.
     */
    public static boolean initCheck(ValdelixListenerContainer listener) {
        return initCheck(null, listener);
    }

	/**
	 * Initialization check of SDK.
	 * If there is an error display an error dialog .
	 * @param listener Callback for the completion of the processing.
	 * @return True if the initialization is complete.
	 */
	public static boolean initCheck(ValdelixWebViewListener listener) {
		return initCheck(null, listener);
	}

	public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixWebViewListener listener) {
		// Only the web-view listener is filled in; the other three slots are null.
		ValdelixListenerContainer listeners = new ValdelixListenerContainer(null, null, null, listener);
		return initCheck(handler, listeners);
	}

	/**
	 * Like initCheckSDK, but it tests the initialized flag instead of the UDID and also reports to
	 * the listener container. Either callback may be null.
	 */
	public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixListenerContainer listeners) {
		boolean bRet = true;

		// Android Version check. (Version of more than 2.2)
		if (!isSupportedAndroidVersion()) {
			bRet = false;
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}

			if (listeners != null) {
				listeners.OnFailedOpen(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(), ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(), new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return bRet;
		}

		if (!isSDKInitialized()) {
			bRet = false;
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}

			if (listeners != null) {
				listeners.OnFailedOpen(ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(), ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(), new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return bRet;
		}

		return bRet;
	}

	/**
	 * Get SharedPreferences .
	 * How about the current execution context will be stored.
	 */
	public static SharedPreferences getSDKSharedPreferences(SdkType inSdkType) {
		if(ValdelixSettings.getContext() == null){
			return null;
		}
		return ValdelixSettings.getContext().getSharedPreferences(inSdkType.getTypeName(), Context.MODE_PRIVATE);
	}

    /**
     * These boolean and remove helpers always use the SDK_VALDELIX file, whatever SDK is running.
     */
    public static void setSharedPreferenceDataBool(String key, boolean data) {
        SharedPreferences prefs = getSDKSharedPreferences(SdkType.SDK_VALDELIX);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putBoolean(key, data);
            // commit() writes synchronously, so the value is on disk before the method returns.
            editor.commit();
        }
    }

	public static String getSharedPreferenceDataString(SdkType inSdkType, String key) {

		// A null type falls back to the SDK_VALDELIX file, so reads and writes with null share
		// one store.
		if (inSdkType == null) {
			inSdkType = SdkType.SDK_VALDELIX;
        }
		SharedPreferences prefs = getSDKSharedPreferences(inSdkType);

		if (prefs != null) {
			return prefs.getString(key, null);
		} else {
			return null;
		}
	}

	public static void setSharedPreferenceDataString(SdkType inSdkType, String key, String data) {

		if (inSdkType == null) {
            inSdkType = SdkType.SDK_VALDELIX;
        }
		SharedPreferences prefs = getSDKSharedPreferences(inSdkType);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) {
		    LogUtils.debug("########## ShaPref Finish. ##########");
			editor.putString(key, data);
			editor.commit();
		}

	}

    public static boolean getSharedPreferenceDataBool(String key) {
        SharedPreferences prefs = getSDKSharedPreferences(SdkType.SDK_VALDELIX);

        if (prefs != null) {
            return prefs.getBoolean(key, false);
        } else {
            return false;
        }
    }

    public static void removeSharedPreferenceData(String key) {
        SharedPreferences prefs = getSDKSharedPreferences(SdkType.SDK_VALDELIX);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.remove(key);
            editor.commit();
        }
    }
    
    /**
     * Get the time.
     * @return Date of string ("yyyy-MM-dd")
     */
    public static String getDateString() {
        // Locale.US keeps the digits ASCII on any device locale. The device time zone is used,
        // e.g. "2024-01-31".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(Calendar.getInstance().getTime());
    }
    /**
     * Get the time.
     * @return Time of string ("HH:mm:ss")
     */
    public static String getTimeString() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return format.format(Calendar.getInstance().getTime());
    }

    /**
     * Get the time.
     * @param millisec ( true - add milliseconds ， false - no ).
     * @return Time of string ("HH:mm:ss" or "HH:mm:ss.SSS")
     */
    public static String getTimeStringMills(boolean millisec) {
        String format = "HH:mm:ss";
        if (millisec)
           format = "HH:mm:ss.SSS";
        
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(Calendar.getInstance().getTime());
    }	
	

	/**
	 * Upper-case, two characters, high nibble first: (byte)0xAF gives "AF". The mask after the
	 * sign-extending shift keeps negative bytes within 0-15.
	 */
	public static String toHexString(byte b) {
		int n = (int) b & 0x0f;
		int m = (int) b >> 4 & 0x0f;
		char[] cs = { "0123456789ABCDEF".charAt(m), "0123456789ABCDEF".charAt(n) };
		return new String(cs);
	}

    @SuppressLint("NewApi")
    public static String getHashSHA256(String str) {
        String targetStr = null;

        try {
            MessageDigest md = MessageDigest.getInstance(ALGO_SHA256);
            md.update(str.getBytes(Charset.forName("UTF-8")));
            byte[] buf = md.digest();
            targetStr = b2h(buf);

        } catch (Exception ex) {
        }

        return targetStr;
    }

    /**
     * Lower-case hex, zero-padded to two characters per byte: 0x0A gives "0a" and 0xFF gives "ff".
     * This differs from toHexString, which is upper-case.
     */
    private static String b2h(byte[] b) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int n = (int) b[i] & 0xff;
            if (n < 0x10)
                buf.append("0");
            buf.append(Integer.toHexString(n));
        }
        return buf.toString();
    }
	
	/**
	 * Matches on the type name, not the enum constant name. A null or unknown name gives
	 * SDK_UNKNOWN rather than null.
	 */
	public static SdkType getSdkType(final String sdkname){
		for(SdkType type : SdkType.values()){
			if(type.getTypeName().equals(sdkname)){
				return type;
			}
		}

		return SdkType.SDK_UNKNOWN;
	}

	/**
	 * Generate an impression id (random UUID), used for reward and recommend impressions.
	 * 
	 * @return new impression id
	 */
	public static String getImpressionId() {
		return UUID.randomUUID().toString();
	}

}

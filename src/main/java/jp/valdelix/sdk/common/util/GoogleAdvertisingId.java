package jp.valdelix.sdk.common.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * The Google advertising id and its limit-ad-tracking flag, read with Google's
 * AdvertisingIdClient. The check methods start the lookup on a worker thread (the client must not
 * run on the main thread); the getters answer the last result. Until a lookup has answered there
 * is no id, limited ad tracking is off and Play services counts as not available.
 */
public class GoogleAdvertisingId {

	private static volatile boolean isAvailable = false;
	private static volatile boolean isLimitAdTracking = false;
	private static volatile String adId = null;

	/**
	 * Same as checkIsGooglePlayServiceAvailable(Context) with the context of ValdelixSettings.
	 */
	public static void checkIsGooglePlayServiceAvailable() {
		checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
	}

	public static void checkIsGooglePlayServiceAvailable(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					adId = info.getId();
					isLimitAdTracking = info.isLimitAdTrackingEnabled();
					isAvailable = true;
				} catch (IOException e) {
					// Connection trouble with Play services: the last result stays.
					LogUtils.printStackTrace(e);
				} catch (Exception e) {
					// Play services missing, outdated or unusable.
					LogUtils.debug("Google Play services not available: " + e);
					isAvailable = false;
					isLimitAdTracking = false;
					adId = null;
				}
			}
		}).start();
	}

	public static boolean isGooglePlayServiceAvailable() {
		return isAvailable;
	}

	public static boolean isLimitAdTrackingEnabled() {
		return isLimitAdTracking;
	}

	/**
	 * @return the advertising id, or null while none is known
	 */
	public static String getAdId() {
		return adId;
	}
}

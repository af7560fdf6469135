// Stand-in for the CAReward ad SDK: jp.co.CAReward_Ack.CARAdIdManager.
// Fetches no advertising id: start() marks it ready and tells its listener at once.
package jp.co.CAReward_Ack;

import android.content.Context;

import jp.co.cyberagent.adteck.SDK;

public class CARAdIdManager {
	/** The id a device gives when it has none to share. */
	private static final String NO_AD_ID = "00000000-0000-0000-0000-000000000000";

	private final SDK.Listener listener;
	private int status = 0;

	private CARAdIdManager(SDK.Listener listener) {
		this.listener = listener;
	}

	public static CARAdIdManager getInstance(Context context, SDK.Listener listener) {
		return new CARAdIdManager(listener);
	}

	public void start() {
		status = 1;
		listener.onSDKReady();
	}

	/** 1 once start() has run. */
	public int getStatus() {
		return status;
	}

	public String getAdId() {
		return NO_AD_ID;
	}

	public boolean getLimitAdTrackingEnabled() {
		return true;
	}
}

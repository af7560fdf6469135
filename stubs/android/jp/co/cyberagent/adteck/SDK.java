// Stand-in for the CAReward ad SDK: jp.co.cyberagent.adteck.SDK, holding its Listener.
package jp.co.cyberagent.adteck;

public class SDK {
	public interface Listener {
		void onSDKReady();
	}
}

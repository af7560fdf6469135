package jp.valdelix.sdk.common.adview;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * The stack of open ad views, newest last. Views enter it when opened and leave it when closed.
 */
public class ValdelixAdViewUtils {

	private static final List<ValdelixAdViewCore> adViewStack = new ArrayList<ValdelixAdViewCore>();

	static void adViewStackPush(ValdelixAdViewCore adView) {
		synchronized (adViewStack) {
			adViewStack.remove(adView);
			adViewStack.add(adView);
		}
	}

	static void adViewStackRemove(ValdelixAdViewCore adView) {
		synchronized (adViewStack) {
			adViewStack.remove(adView);
		}
	}

	/** The newest open view of sdkType that is a cls, or null. */
	public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType, Class<? extends ValdelixAdViewCore> cls) {
		synchronized (adViewStack) {
			for (int i = adViewStack.size() - 1; i >= 0; i--) {
				ValdelixAdViewCore adView = adViewStack.get(i);
				if (adView._sdkType == sdkType && cls.isInstance(adView)) {
					return adView;
				}
			}
		}
		return null;
	}

	/** The newest open view of sdkType whose container has requestCode (null matches null), or null. */
	public static ValdelixAdViewCore adViewStackGet(ValdelixConstsForSDK.SdkType sdkType, String requestCode) {
		synchronized (adViewStack) {
			for (int i = adViewStack.size() - 1; i >= 0; i--) {
				ValdelixAdViewCore adView = adViewStack.get(i);
				String code = (adView._conttainer == null) ? null : adView._conttainer.getRequestCode();
				if (adView._sdkType == sdkType && Objects.equals(requestCode, code)) {
					return adView;
				}
			}
		}
		return null;
	}

	/**
	 * Raises every open view, oldest first, and the views holding it up to the content view, above
	 * their siblings (the game's GL surface). Any thread; the work is posted to each view's activity.
	 */
	public static void bringAdViewToFront() {
		List<ValdelixAdViewCore> views;
		synchronized (adViewStack) {
			views = new ArrayList<ValdelixAdViewCore>(adViewStack);
		}
		for (final ValdelixAdViewCore adView : views) {
			adView._activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View v = adView;
					while (v.getId() != android.R.id.content && v.getParent() instanceof ViewGroup) {
						v.bringToFront();
						v = (View) v.getParent();
					}
				}
			});
		}
	}
}

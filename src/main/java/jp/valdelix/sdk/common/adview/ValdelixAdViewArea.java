package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * A banner or rectangle ad area inside a parent view (null: the activity's content view), placed
 * by the insets in a Rect.
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {

	/**
	 * The area stays detached until open or openNative is called. A null r fills the parent.
	 */
	public ValdelixAdViewArea(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);
	}

	/** Opens the server's ad page for adModel and adLocation. Called on the UI thread. */
	public void open(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign) {
		openAdArea(parent, r, adModel, adLocation, vAlign);
	}

	/** Opens url, a filled local template. Called on the UI thread. */
	public void openNative(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign, String url) {
		// url must already be a filled template; it is loaded as given.
		openAdAreaNative(parent, r, adModel, adLocation, vAlign, url);
	}
}

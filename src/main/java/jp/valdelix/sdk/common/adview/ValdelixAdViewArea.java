package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.Utils;

/**
 * A banner or rectangle ad area inside a parent view (null: the activity's content view), placed
 * by the insets in a Rect.
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {

	public ValdelixAdViewArea(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);
	}

	/** Opens the server's ad page for adModel and adLocation. */
	public void open(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign) {
		if (!canOpen()) {
			return;
		}
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openAdArea(parent, r, adModel, adLocation, vAlign);
			}
		});
	}

	/** Opens url, a filled local template. */
	public void openNative(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final String url) {
		if (!canOpen()) {
			return;
		}
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openAdAreaNative(parent, r, adModel, adLocation, vAlign, url);
			}
		});
	}

	private boolean canOpen() {
		if (!Utils.initCheck(_conttainer)) {
			return false;
		}
		if (_activity == null) {
			callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return false;
		}
		return true;
	}
}

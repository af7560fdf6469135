package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * A full-screen ad page shown in ValdelixWebViewActivity. Its end comes back through
 * ValdelixCore.handleActivityResult under the request code it was started with.
 */
public class ValdelixAdViewScreen {

	private Activity _activity = null;
	private ValdelixConstsForSDK.SdkType _sdkType = null;
	private ValdelixListenerContainer _conttainer = null;

	public ValdelixAdViewScreen(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		_activity = activity;
		_sdkType = sdkType;
		_conttainer = container;
	}

	/**
	 * Starts the screen for the server's ad page of adModel and adLocation, under a fresh request
	 * code with the container registered for it. parent, r and vAlign are not used by a screen.
	 */
	public void openActivity(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign) {
		int requestCode = ValdelixWorks.getRequestCode();
		String url = ValdelixAdViewCore.makeAdPageUrl(adModel, adLocation);

		Intent intent = new Intent(_activity, ValdelixWebViewActivity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("sdktype", _sdkType.getTypeName());
		intent.putExtra("url", url);

		ValdelixCore.setWebViewListener(requestCode, _conttainer);
		// Marks the screen for this code as open; handleActivityResult removes the marker.
		Utils.setSharedPreferenceDataBool(EncryptionUtils.encryptAES128("opened0519", "opened".concat(String.valueOf(requestCode))), true);

		LogUtils.debug("### ValdelixAdViewScreen: open " + url);
		_activity.startActivityForResult(intent, requestCode);
		_activity.overridePendingTransition(0, 0);
	}
}

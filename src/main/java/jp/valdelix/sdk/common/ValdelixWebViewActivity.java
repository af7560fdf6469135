package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Full-screen ad page, started for a result by its launcher with the extras
 * "requestCode" (int, the code the container is registered under with
 * ValdelixCore.setWebViewListener and the startActivityForResult code), "sdktype"
 * (SdkType.getTypeName()) and "url" (the page to show).
 * The page's load is reported to that container directly (OnOpened, OnLoaded); the end of the
 * screen goes back as the result, which ValdelixCore.handleActivityResult turns into callbacks:
 * RESULT_OK without extras when closed (back key, a valdelix close link), RESULT_OK with
 * "errorCode" and "description" when the page failed to load, and RESULT_OK with "ignoreClose"
 * when there was no url, which is reported at once as OnFailedOpen.
 */
public class ValdelixWebViewActivity extends Activity {

	private ValdelixAdViewCore webView = null;

	/**
	 * A detached ad web view; it shows nothing until it is given a page. Must be called on the UI
	 * thread.
	 */
	public static ValdelixAdViewCore createWebView(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		return new ValdelixAdViewCore(activity, sdkType, container);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any way this screen ends counts as closed, unless an error result replaces this one.
		setResult(RESULT_OK, new Intent());

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		SdkType sdkType = Utils.getSdkType(intent.getStringExtra("sdktype"));
		// A missing extra reads as 0. The container may then be null, and every callback below is
		// skipped.
		ValdelixListenerContainer container = ValdelixCore.getValdelixListenerContainer(intent.getIntExtra("requestCode", 0));
		LogUtils.debug("### WebView activity: " + url);

		// The failure is reported here. The ignoreClose extra keeps the result handler from also
		// reporting a close.
		if (TextUtils.isEmpty(url)) {
			if (container != null) {
				container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			Intent result = new Intent();
			result.putExtra("ignoreClose", true);
			setResult(RESULT_OK, result);
			finish();
			return;
		}

		webView = createWebView(this, sdkType, container);
		// The failure is not reported to the container here. This override sends it back as the
		// result instead, so the launcher reports it.
		webView.setWebViewClient(new ValdelixWebViewClient(this, container) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The close link ends this screen; the result reports the close.
				Uri uri = Uri.parse(url);
				// Only the scheme and path are checked, so a valdelix link with any host and path
				// /close ends the screen.
				if ("valdelix".equals(uri.getScheme()) && "/close".equals(uri.getPath())) {
					finish();
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			protected void callBackOnFailedOpen(Throwable e) {
				Intent result = new Intent();
				result.putExtra("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
				// The description is null when the load error gave none.
				result.putExtra("description", e.getMessage());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		WebSettings webSettings = webView.getSettings();
		// These settings are applied before loadUrl so the first page gets them.
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		setContentView(webView);
		webView.loadUrl(url);
		if (container != null) {
			// This is reported once loading has started, before the page finishes.
			container.OnOpened();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Nulling the field keeps a second onDestroy from touching a destroyed view.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}

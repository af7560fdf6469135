package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * WebViewClient of the SDK's ad web views. A finished page is reported to the container as
 * OnLoaded, a failed one through callBackOnFailedOpen. The SDK's own links
 * (valdelix://ext-app:80/send, /movie, /close) are handled here, store links and other non-web
 * schemes go to an outside app, and every other web page loads in the view.
 */
public class ValdelixWebViewClient extends WebViewClient {

	// Answers of the click registrations sent for "send" links are only logged.
	private static final ValdelixHttpJsonResponseHandler LOG_HANDLER = new ValdelixHttpJsonResponseHandler() {
		@Override
		protected void onSuccess(JSONObject response) {
			LogUtils.debug("### webview client: sent: " + response);
		}

		@Override
		protected void onFailure(Throwable e, JSONObject response) {
			LogUtils.printStackTrace(e);
		}
	};

	private Activity _activity = null;
	private ValdelixListenerContainer _container = null;
	private boolean isFailed = false;

	public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer container) {
		_activity = activity;
		_container = container;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LogUtils.debug("### webview client: url: " + url);
		Uri uri = Uri.parse(url);
		// Every valdelix link is consumed, even one with an unknown path, so none of them loads in
		// the view.
		if ("valdelix".equals(uri.getScheme())) {
			String path = uri.getPath();
			if ("/send".equals(path)) {
				send(uri);
			} else if ("/movie".equals(path)) {
				// The movie link's query is the video query ValdelixAdViewVideo reads.
				LogUtils.debug("### webview client: ext-app/movie URL");
				// With no '?', indexOf gives -1 and the whole url is passed as the query.
				RecommendNetwork.openVideoActivty(_activity, url.substring(url.indexOf('?') + 1),
						(_container == null) ? null : _container.getwebViewListener2());
			} else if ("/close".equals(path) && view instanceof ValdelixAdViewCore) {
				((ValdelixAdViewCore) view).close();
			}
			return true;
		}
		// Valid web URLs load in place. Store pages on play.google.com leave the view like other
		// schemes do.
		if (URLUtil.isValidUrl(url) && !"play.google.com".equals(uri.getHost())) {
			return false;
		}
		// market:, intent: and the like, and store pages, open in their own app.
		LogUtils.debug("### webview client: ストアに移動します: " + url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		LogUtils.debug("### webview client: error " + errorCode + " " + description + " : " + failingUrl);
		// The flag is set before the callback so the onPageFinished after a failed load skips
		// OnLoaded. It is never reset, so a later page through this client reports no OnLoaded
		// either.
		isFailed = true;
		callBackOnFailedOpen(new ValdelixException(description));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// onPageFinished also runs for pages after the first, so OnLoaded can be reported more
		// than once.
		super.onPageFinished(view, url);
		if (!isFailed && _container != null) {
			LogUtils.debug("### webview client: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	/**
	 * Reports a page that failed to load to the container.
	 */
	protected void callBackOnFailedOpen(Throwable e) {
		if (_container != null) {
			LogUtils.debug("### webview client: call OnFailedOpen()");
			_container.OnFailedOpen(e);
		}
	}

	/**
	 * A template click link: valdelix://ext-app:80/send?url=<L5 or L6>&suburl=<AN3 and, after its
	 * first '&', the click parameters>. The click goes to AN3; an installed app with a known launch
	 * class is then started and L6 told, otherwise L5 opens in the browser with the click
	 * parameters and leads on to the store.
	 */
	private void send(Uri uri) {
		String url = uri.getQueryParameter("url");
		String suburl = uri.getQueryParameter("suburl");
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(suburl)) {
			return;
		}
		// Example: a suburl of "X/api/AN3&a=1&b=2" gives the AN3 address "X/api/AN3" and the query
		// "a=1&b=2".
		int amp = suburl.indexOf('&');
		String query = (amp < 0) ? "" : suburl.substring(amp + 1);
		if (amp >= 0) {
			suburl = suburl.substring(0, amp);
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		Uri.Builder mainUrl = Uri.parse(url).buildUpon();
		String appliIdTo = null;
		// An empty query splits into one empty string, which eq > 0 skips. Pairs with no name or
		// no '=' are dropped.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String name = pair.substring(0, eq);
				String value = pair.substring(eq + 1);
				params.add(new BasicNameValuePair(name, value));
				mainUrl.appendQueryParameter(name, value);
				// If the name repeats, the last value wins.
				if ("appli_id_to".equals(name)) {
					appliIdTo = value;
				}
			}
		}

		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
		// Separate copies keep the POST ua params out of the L6 GET, and the GET ones out of the
		// POST.
		List<BasicNameValuePair> clickParams = new ArrayList<BasicNameValuePair>(params);
		clickParams.addAll(ValdelixSettings.getUaParamsPOST());
		// The click is sent before either branch. The launch does not wait for the answer, which
		// is only logged.
		client.post(suburl, clickParams, LOG_HANDLER);

		ValdelixAdViewOwn.OwnParseList app = ValdelixAdViewOwn.getOwnParseList(appliIdTo);
		if (app != null && app.checkInstall() && !TextUtils.isEmpty(app.getDefaultPackage())
				&& !TextUtils.isEmpty(app.getLaunchClass())) {
			LogUtils.debug("### webview client: インストール済なので起動します: " + app.getDefaultPackage() + "." + app.getLaunchClass());
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(app.getDefaultPackage(), app.getLaunchClass());
			// This flag is needed to start another app's task from here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			List<BasicNameValuePair> startParams = new ArrayList<BasicNameValuePair>(params);
			startParams.addAll(ValdelixSettings.getUaParamsGET());
			client.get(url, startParams, LOG_HANDLER);
		} else {
			LogUtils.debug("### webview client: ストアに移動します: " + mainUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, mainUrl.build()));
		}
	}

	/**
	 * Failures such as no app for the intent are logged, not thrown, so one link cannot break the
	 * page callback.
	 */
	private void startActivity(Intent intent) {
		try {
			_activity.startActivity(intent);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
}

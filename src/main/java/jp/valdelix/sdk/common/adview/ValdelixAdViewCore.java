package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import org.apache.http.message.BasicNameValuePair;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * The web view every ad view is. A new one is detached and registered nowhere; openAdArea and
 * openAdAreaNative place it in a parent, register it with ValdelixAdViewUtils and report OnOpened.
 * The page's load and load errors are reported by its ValdelixWebViewClient; close takes it down
 * again and reports OnClosed.
 */
public class ValdelixAdViewCore extends WebView {

	protected Activity _activity = null;
	protected ValdelixConstsForSDK.SdkType _sdkType = null;
	protected ValdelixListenerContainer _conttainer = null;
	protected PopupWindow _popup = null;
	protected ValdelixAdViewCore _thisInstance = null;

	private boolean closeOnBackKey = false;
	private boolean isFullScreen = false;
	/**
	 * null means there is nothing to restore on close.
	 */
	private Integer savedOrientation = null;
	private boolean isClosing = false;

	public ValdelixAdViewCore(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer conttainer) {
		super(activity);
		_activity = activity;
		_sdkType = sdkType;
		_conttainer = conttainer;
		_thisInstance = this;
	}

	/** When true, releasing the back key on this view closes it. */
	public void setCloseOnBackKey(boolean flag) {
		closeOnBackKey = flag;
	}

	/**
	 * When true, the parent (unless it is a content view) is an overlay made for this ad alone, and
	 * close removes it as well.
	 */
	public void setIsFullScreen(boolean flag) {
		isFullScreen = flag;
	}

	/** Remembers the activity's requested orientation; close restores it. */
	protected void saveOrientation(int requestedOrientation) {
		savedOrientation = requestedOrientation;
	}

	protected void callBackOnFailedOpen(Throwable e) {
		if (_conttainer != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnFailedOpen()");
			_conttainer.OnFailedOpen(e);
		}
	}

	/**
	 * Opens the server's ad page for adModel and adLocation. Must run on the UI thread.
	 */
	public void openAdArea(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign) {
		open(parent, r, makeAdPageUrl(adModel, adLocation));
	}

	/**
	 * Opens url, a filled local template whose model, location and align are already in it.
	 * Must run on the UI thread.
	 */
	public void openAdAreaNative(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign, String url) {
		open(parent, r, url);
	}

	/**
	 * Adds this view to parent (null: the activity's content view), filling it less the insets in
	 * r (left, top, right, bottom from the parent's edges).
	 */
	private void open(ViewGroup parent, Rect r, String url) {
		if (parent == null) {
			parent = (ViewGroup) _activity.findViewById(android.R.id.content);
		}
		WebSettings webSettings = getSettings();
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Local templates show images from the cache directory.
		webSettings.setAllowFileAccess(true);
		setBackgroundColor(Color.TRANSPARENT);
		// Each open gets a new client whose load errors go straight to the container.
		setWebViewClient(new ValdelixWebViewClient(_activity, _conttainer));

		int MP = ViewGroup.LayoutParams.MATCH_PARENT;
		ViewGroup.MarginLayoutParams lp;
		// The params type matches the parent so the margins take effect. Any other parent gets
		// FrameLayout params.
		if (parent instanceof RelativeLayout) {
			lp = new RelativeLayout.LayoutParams(MP, MP);
		} else if (parent instanceof LinearLayout) {
			lp = new LinearLayout.LayoutParams(MP, MP);
		} else {
			lp = new FrameLayout.LayoutParams(MP, MP);
		}
		if (r != null) {
			// Example: Rect(0, 0, 0, 100) fills the parent except a 100 px strip at the bottom.
			lp.setMargins(r.left, r.top, r.right, r.bottom);
		}
		parent.addView(this, lp);
		setVisibility(View.VISIBLE);

		// The view is registered before the load. closeMain removes it again.
		ValdelixAdViewUtils.adViewStackPush(this);
		LogUtils.debug("### ValdelixAdViewCore: open " + url);
		loadUrl(url);
		if (_conttainer != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnOpened()");
			// This is reported once loading has started, before the page finishes.
			_conttainer.OnOpened();
		}
	}

	/** Server page of an ad: L2 with is_sdk, ad_model, ad_location and the (encoded) GET ua params. */
	static String makeAdPageUrl(ValdelixConsts.AdModel adModel, String adLocation) {
		StringBuilder sb = new StringBuilder(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl());
		// Example: LIST at location "top" gives the L2 address plus
		// "?is_sdk=1&ad_model=1&ad_location=top", then the ua params.
		sb.append("?is_sdk=1");
		if (adModel != null) {
			sb.append("&ad_model=").append(Uri.encode(adModel.getAdModelString()));
		}
		if (adLocation != null) {
			sb.append("&ad_location=").append(Uri.encode(adLocation));
		}
		for (BasicNameValuePair p : ValdelixSettings.getUaParamsGET()) {
			// ua params are appended exactly as getUaParamsGET returns them; nothing here encodes
			// them.
			sb.append('&').append(p.getName()).append('=').append(p.getValue());
		}
		return sb.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key-down is consumed as well, so the page never sees a back press while closing is
		// on.
		if (closeOnBackKey && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (closeOnBackKey && keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtils.debug("### ValdelixAdViewCore: closed by back-key");
			close();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** Takes the view down and reports OnClosed. Any thread; only the first call does anything. */
	public void close() {
		closeMain(true);
	}

	/** Same as close, without OnClosed. */
	public void closeWithoutCallback() {
		closeMain(false);
	}

	private void closeMain(final boolean callback) {
		// The flag is checked and set under the lock, so concurrent close calls queue the UI work
		// only once.
		synchronized (this) {
			if (isClosing) {
				return;
			}
			isClosing = true;
		}
		// Unregistered at once, so stack lookups no longer find it while the UI work is pending.
		ValdelixAdViewUtils.adViewStackRemove(this);
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_popup != null) {
					try {
						// dismiss can throw when the popup's window is already gone. The view is
						// taken down regardless.
						_popup.dismiss();
					} catch (IllegalArgumentException e) {
						// 無視
					}
					_popup = null;
				}
				ViewGroup p = (ViewGroup) getParent();
				if (p != null) {
					p.removeView(ValdelixAdViewCore.this);
					// A full-screen overlay goes with the ad, but the activity's content view
					// itself is never removed.
					if (isFullScreen && p.getId() != android.R.id.content && p.getParent() instanceof ViewGroup) {
						((ViewGroup) p.getParent()).removeView(p);
					}
				}
				if (savedOrientation != null) {
					_activity.setRequestedOrientation(savedOrientation);
					savedOrientation = null;
				}
				// The view is removed from its parent first, because a WebView must be detached
				// before destroy.
				stopLoading();
				destroy();
				// OnClosed comes last, so the listener sees the view already gone and the
				// orientation restored.
				if (callback && _conttainer != null) {
					LogUtils.debug("### ValdelixAdViewCore: call OnClosed()");
					_conttainer.OnClosed();
				}
			}
		});
	}
}

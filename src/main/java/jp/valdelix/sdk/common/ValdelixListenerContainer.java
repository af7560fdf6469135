package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * Holds what an ad was opened with (request code, ad model, ad location) and the one listener
 * given for it, either the older ValdelixWebViewListener or a ValdelixWebViewListener2/3/4.
 * Each On...() event goes to the listener form that has it; the others are skipped.
 */
public class ValdelixListenerContainer {

	private String requestCode = null;
	private ValdelixConsts.AdModel adModel = null;
	private String adLocation = null;
	private ValdelixWebViewListener webViewListener = null;
	private ValdelixWebViewListener2 webViewListener2 = null;

	/**
	 * Each constructor sets exactly one listener field. The other stays null.
	 */
	public ValdelixListenerContainer(String requestCode, ValdelixConsts.AdModel adModel, String adLocation,
			ValdelixWebViewListener listener) {
		this.requestCode = requestCode;
		this.adModel = adModel;
		this.adLocation = adLocation;
		this.webViewListener = listener;
	}

	public ValdelixListenerContainer(String requestCode, ValdelixConsts.AdModel adModel, String adLocation,
			ValdelixWebViewListener2 listener2) {
		this.requestCode = requestCode;
		this.adModel = adModel;
		this.adLocation = adLocation;
		this.webViewListener2 = listener2;
	}

	public String getRequestCode() {
		return requestCode;
	}


	public ValdelixWebViewListener getwebViewListener() {
		return webViewListener;
	}

	public ValdelixWebViewListener2 getwebViewListener2() {
		return webViewListener2;
	}

	public void DebugOut() {
		LogUtils.debug("### ValdelixListenerContainer: requestCode=" + requestCode + " adModel=" + adModel
				+ " adLocation=" + adLocation + " listener=" + webViewListener + " listener2=" + webViewListener2);
	}

	/**
	 * The older listener form gets no open or load events.
	 */
	public void OnOpened() {
		if (webViewListener2 != null) {
			webViewListener2.onOpened(this);
		}
	}

	public void OnLoaded() {
		if (webViewListener2 != null) {
			webViewListener2.onLoaded(this);
		}
	}

	public void OnClosed() {
		if (webViewListener != null) {
			webViewListener.OnClosed();
		}
		if (webViewListener2 != null) {
			webViewListener2.onClosed(this);
		}
	}

	public void OnClosedWithError(int errorCode, String description) {
		if (webViewListener != null) {
			webViewListener.OnClosedWithError(errorCode, description);
		}
		if (webViewListener2 != null) {
			webViewListener2.onClosedWithError(this, errorCode, description);
		}
	}

	/**
	 * The older listener gets only the throwable. Its error code and description are dropped, and
	 * e may be null.
	 */
	public void OnFailedOpen(int errorCode, String description, Throwable e) {
		if (webViewListener != null) {
			webViewListener.OnFailedOpen(e);
		}
		if (webViewListener2 != null) {
			webViewListener2.onFailedOpen(this, errorCode, description, e);
		}
	}

	/**
	 * A ValdelixException built from an ErrorCode gives that code, any other throwable
	 * VALDELIX_UNEXPECTED_ERROR. The description is the throwable's message, or the code's message
	 * when it has none.
	 */
	public void OnFailedOpen(Throwable e) {
		// An exception built from a plain message has no code, so it also falls back to
		// VALDELIX_UNEXPECTED_ERROR.
		ErrorCode code = (e instanceof ValdelixException) ? ((ValdelixException) e).getErrorCode() : null;
		if (code == null) {
			code = ErrorCode.VALDELIX_UNEXPECTED_ERROR;
		}
		// When e is null, the description is the code's message.
		String description = (e == null) ? null : e.getMessage();
		OnFailedOpen(code.getValue(), (description == null) ? code.getMessage() : description, e);
	}

	public void OnSoundUseStarted() {
		// instanceof is false for null, so a container holding only the older listener skips this.
		if (webViewListener2 instanceof ValdelixWebViewListener3) {
			((ValdelixWebViewListener3) webViewListener2).onSoundUseStarted(this);
		}
	}

	public void OnSoundUseFinished() {
		if (webViewListener2 instanceof ValdelixWebViewListener3) {
			((ValdelixWebViewListener3) webViewListener2).onSoundUseFinished(this);
		}
	}

	/**
	 * This reaches only listeners that implement ValdelixWebViewListener4. Listener2/3 get no
	 * movie end.
	 */
	public void OnMovieFinished() {
		if (webViewListener2 instanceof ValdelixWebViewListener4) {
			((ValdelixWebViewListener4) webViewListener2).onMovieFinished(this);
		}
	}
}

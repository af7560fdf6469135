package jp.valdelix.sdk.common;

/**
 * Listener of the ad screens. Every event gets the container the ad was opened with.
 */
public interface ValdelixWebViewListener2 {

	void onOpened(ValdelixListenerContainer container);

	void onLoaded(ValdelixListenerContainer container);

	/**
	 * errorCode is an ErrorCode value. When the event comes from OnFailedOpen(Throwable),
	 * description falls back to the code's message.
	 */
	void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable e);

	void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

	void onClosed(ValdelixListenerContainer container);

	void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable e);
}

package jp.valdelix.sdk.common;

/**
 * Older listener form of the ad screens (used by the deprecated RecommendNetwork calls). It gets
 * no open, load, sound or movie events.
 */
public interface ValdelixWebViewListener {

	void OnClosed();

	void OnClosedWithError(int errorCode, String description);

	/**
	 * Only the throwable arrives here; the error code and description are not passed.
	 */
	void OnFailedOpen(Throwable e);
}

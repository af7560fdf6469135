package jp.valdelix.sdk.common;

/**
 * ValdelixWebViewListener3 plus the end of a video ad's movie.
 */
public interface ValdelixWebViewListener4 extends ValdelixWebViewListener3 {

	/**
	 * This is delivered only when the container's listener implements this interface.
	 */
	void onMovieFinished(ValdelixListenerContainer container);
}

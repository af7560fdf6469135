package jp.valdelix.sdk.common;

/**
 * ValdelixWebViewListener2 plus the sound events of video ads.
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {

	/**
	 * These are delivered only when the listener given to the container implements this interface.
	 */
	void onSoundUseStarted(ValdelixListenerContainer container);

	void onSoundUseFinished(ValdelixListenerContainer container);
}

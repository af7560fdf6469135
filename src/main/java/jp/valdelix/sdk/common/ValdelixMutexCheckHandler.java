package jp.valdelix.sdk.common;

/**
 * Condition and continuation for ValdelixMutex.WaitFor. Both run on the main thread.
 */
public interface ValdelixMutexCheckHandler {

	/** true when the waiter may proceed. */
	boolean check();

	/** status: true once check() passed, false when the wait timed out. */
	void onFinish(boolean status);
}

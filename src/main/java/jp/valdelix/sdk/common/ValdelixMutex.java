package jp.valdelix.sdk.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import jp.valdelix.sdk.common.util.LogUtils;

/**
 * Waits for a condition without blocking the caller.
 */
public class ValdelixMutex {

	private static final long POLL_INTERVAL_MS = 100;
	private static final long TIMEOUT_MS = 60000;

	/**
	 * Returns at once. check() is polled on the main looper; when it passes, onFinish(true) runs in
	 * the same main-thread turn, otherwise onFinish(false) runs once TIMEOUT_MS has passed.
	 * The flags waited on are set inside onFinish and cleared in HTTP callbacks, which also run on
	 * the main looper, so "check passes, then the flag is set" cannot interleave with another
	 * waiter or a callback. The lock argument is therefore not used (it may be null or a shared
	 * Boolean, which must not be synchronized on).
	 */
	public static void WaitFor(Object lock, final ValdelixMutexCheckHandler handler) {
		final Handler main = new Handler(Looper.getMainLooper());
		// uptimeMillis stops during deep sleep, so the 60 s limit counts awake time only.
		final long deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
		main.post(new Runnable() {
			@Override
			public void run() {
				// An exception from check or onFinish ends polling. onFinish is then never called
				// for this wait.
				try {
					boolean passed = handler.check();
					// The check runs once more at the deadline, so a pass on that last poll still
					// reports true.
					if (passed || SystemClock.uptimeMillis() >= deadline) {
						handler.onFinish(passed);
					} else {
						// Example: at 100 ms intervals, about 600 checks run before the 60000 ms
						// deadline.
						main.postDelayed(this, POLL_INTERVAL_MS);
					}
				} catch (Exception e) {
					// Callers expect exceptions from the wait to be logged only.
					LogUtils.printStackTrace(e);
				}
			}
		});
	}
}

package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixException;

/**
 * Completion handler of the SDK's asynchronous calls. Exactly one of the two methods is called
 * per call; the result type of onSuccess depends on the call.
 */
public abstract class ValdelixNetworkHandler {

	public abstract void onSuccess(Object result);

	public abstract void onFailure(Throwable error);

	/**
	 * Reports a failure with the given message to the handler; a null handler is ignored.
	 */
	public static void sendFailure(ValdelixNetworkHandler handler, String message) {
		if (handler != null) {
			handler.onFailure(new ValdelixException(message));
		}
	}
}

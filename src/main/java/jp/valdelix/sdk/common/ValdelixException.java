package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * SDKの例外。Built from a message or from an ErrorCode, whose message becomes getMessage().
 */
public class ValdelixException extends Exception {

	private static final long serialVersionUID = 1L;

	/** null when built from a plain message. */
	private final ErrorCode errorCode;

	public ValdelixException(String message) {
		super(message);
		this.errorCode = null;
	}

	public ValdelixException(ErrorCode code) {
		// A null code gives a null message and a null getErrorCode(), the same as a plain-message
		// exception.
		super(getErrorString(code));
		this.errorCode = code;
	}

	public ErrorCode getErrorCode() {
		return this.errorCode;
	}

	public static String getErrorString(ErrorCode code) {
		return (code == null) ? null : code.getMessage();
	}
}

/*
 * Pairs each SDK error with the int that listeners receive as errorCode and the English text used
 * as the exception message when none is given; a lookup maps an int back to its constant.
 */
package jp.valdelix.sdk.common;

/**
 * SDKのエラーコード。
 */
public class ValdelixErrors {

	public static enum ErrorCode {
		VALDELIX_UNEXPECTED_ERROR(1, "Unexpected error."),
		VALDELIX_SDK_VERSION_NOT_SUPPORTED(2, "This Android version is not supported."),
		VALDELIX_NEED_TO_INITIALIZE(3, "The SDK is not initialized."),
		VALDELIX_PARAMETER_ERROR(4, "Parameter error."),
		VALDELIX_CONTENTS_SERVER_ERROR(5, "Contents server error."),
		VALDELIX_INVALID_CONTENTS_SERVER_STATUS(6, "Invalid contents server status."),
		VALDELIX_AUTH_LOGIN_ERROR(7, "Login authentication failed."),
		VALDELIX_NO_AD_CONTENT(8, "No ad content."),
		VALDELIX_AD_TRACKING_LIMITED(9, "Ad tracking is limited."),
		VALDELIX_APPLICATION_NOT_FOUND(10, "Application not found."),
		VALDELIX_ADNATIVE_JSON_ERROR(11, "Native ad data error."),
		VALDELIX_FREQUENCY_ZERO(12, "Not displayed by frequency.");

		/**
		 * The values run 1 to 12 with no repeats, so a lookup by value matches at most one
		 * constant.
		 */
		private final int value;
		private final String message;

		private ErrorCode(int _value, String _message) {
			this.value = _value;
			this.message = _message;
		}

		public int getValue() {
			return this.value;
		}

		public String getMessage() {
			return this.message;
		}

		/** Reverse lookup; an unknown value gives VALDELIX_UNEXPECTED_ERROR. */
		public static ErrorCode getErrorCode(int value) {
			// A linear scan over all constants; for example, getErrorCode(8) returns
			// VALDELIX_NO_AD_CONTENT.
			for (ErrorCode code : values()) {
				if (code.value == value) {
					return code;
				}
			}
			return VALDELIX_UNEXPECTED_ERROR;
		}
	}
}

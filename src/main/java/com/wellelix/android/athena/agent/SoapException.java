/*
 * Checked error for SOAP parse and write failures; it can wrap another exception, whose message
 * getMessage falls back to when no message of its own was given.
 */
package com.wellelix.android.athena.agent;

public final class SoapException extends Exception {
	private Exception cause = null;

	public SoapException() {
	}

	public SoapException(Exception cause) {
		this.cause = cause;
	}

	public SoapException(String detailMessage) {
		super(detailMessage);
	}

	public String getMessage() {
		String msg = super.getMessage();
		if (msg == null && cause != null)
			msg = cause.getMessage();

		return msg;
	}
}

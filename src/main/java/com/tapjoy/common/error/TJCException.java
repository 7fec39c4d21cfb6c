package com.tapjoy.common.error;

/**
 * Thrown when a web service request fails.
 */
public class TJCException extends Exception {

	public TJCException(String message, Throwable cause) {
		super(message, cause);
	}

	public TJCException(String message) {
		super(message);
	}
}

package com.selvemex.app.exception;

/**
 * A service reply that is not 2xx, with the errorCode and errorMessage the server gave.
 */
public class AppException extends Exception {

	public final String errorCode;

	public AppException(String errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}
}

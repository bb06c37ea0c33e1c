package com.calnovia.clientSDK.exceptions;

/**
 * Raised when a credentials provider cannot read its keys or settings.
 */
public class ClientInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}

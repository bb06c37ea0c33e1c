package com.calnovia.auth.support;

/**
 * Unchecked, so it can leave any call that sends a request. It keeps the HTTP status of the
 * response it was raised for, or 0 when there was none.
 */
public class RestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int httpStatus;

    public RestException(String message) {
	super(message);
	this.httpStatus = 0;
    }

    public RestException(Throwable cause) {
	super(cause);
	this.httpStatus = 0;
    }

    public RestException(String message, Throwable cause) {
	this(message, cause, 0);
    }

    public RestException(String message, Throwable cause, int httpStatus) {
	super(message, cause);
	this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
	return httpStatus;
    }
}

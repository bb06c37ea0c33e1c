/*
 * RestException subtype adding no state; each of its three constructors passes a message, a cause
 * or both straight to the superclass.
 */
package com.calnovia.auth.support;

public class RequestAuthenticationException extends RestException {
    private static final long serialVersionUID = 1L;

    public RequestAuthenticationException(String section_name) {
	super(section_name);
    }
    
    public RequestAuthenticationException(Throwable cause) {
	super(cause);
    }
    
    public RequestAuthenticationException(String message, Throwable cause) {
	super(message,cause);
    }
}

/*
 * RestException subtype adding no state, a separate type so a catch clause can tell it apart; its
 * constructors pass message and cause upward.
 */
package com.calnovia.auth.support;

public class ResponseAuthenticationException extends RestException {
    private static final long serialVersionUID = 1L;

    public ResponseAuthenticationException(String section_name) {
	super(section_name);
    }
    
    public ResponseAuthenticationException(Throwable cause) {
	super(cause);
    }
    
    public ResponseAuthenticationException(String message, Throwable cause) {
	super(message,cause);
    }
}

package com.calnovia.auth.lang;

/**
 * Exception used for when something goes wrong when instantiating a class.
 * 
 */
public class InstantiationException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; the cause is kept for the stack trace.
	 */
	public InstantiationException(String s, Throwable t) {
		super(s,t);
	}
	
}

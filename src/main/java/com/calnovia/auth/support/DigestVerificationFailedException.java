/*
 * Checked exception, since it extends Exception directly, carrying a message, a cause, both or
 * neither; it adds no fields of its own.
 */
package com.calnovia.auth.support;

public class DigestVerificationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public DigestVerificationFailedException() {
    }

    public DigestVerificationFailedException(String section_name) {
	super(section_name);
    }
    
    public DigestVerificationFailedException(String section_name, Throwable cause) {
	super(section_name,cause);
    }
    public DigestVerificationFailedException(Throwable cause) {
	super(cause);
    }
}

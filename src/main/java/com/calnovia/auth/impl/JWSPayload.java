/*
 * Carries the claims of one JWS token as plain string fields, with a no-argument constructor and a
 * getter and setter for each, so it can be filled field by field or all at once. No field is
 * checked or required, so any may be null. Because every field is a string, swapping two arguments
 * of the full constructor still compiles and silently puts a value in the wrong claim.
 */
package com.calnovia.auth.impl;

/**
 * The JSON body of a JWS token. For a response, canonicalRequestHashHex holds the hash of the
 * canonical response and signingCerts may carry the server's certificate chain in PEM form.
 */
public class JWSPayload {

    private String id;
    private String nonce;
    private String dateStamp;
    private String timeStamp;
    private String signedHeadersString;
    private String canonicalRequestHashHex;
    private String signingCerts;

    /**
     * Leaves every field null, to be filled by the setters.
     */
    public JWSPayload() {
    }

    /**
     * Argument order is id, nonce, date stamp, time stamp, signed headers, hash, certificates.
     */
    public JWSPayload(String id, String nonce, String dateStamp, String timeStamp, String signedHeadersString,
            String canonicalRequestHashHex, String signingCerts) {
        this.id = id;
        this.nonce = nonce;
        this.dateStamp = dateStamp;
        this.timeStamp = timeStamp;
        this.signedHeadersString = signedHeadersString;
        this.canonicalRequestHashHex = canonicalRequestHashHex;
        this.signingCerts = signingCerts;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(String dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSignedHeadersString() {
        return signedHeadersString;
    }

    public void setSignedHeadersString(String signedHeadersString) {
        this.signedHeadersString = signedHeadersString;
    }

    public String getCanonicalRequestHashHex() {
        return canonicalRequestHashHex;
    }

    public void setCanonicalRequestHashHex(String canonicalRequestHashHex) {
        this.canonicalRequestHashHex = canonicalRequestHashHex;
    }

    public String getSigningCerts() {
        return signingCerts;
    }

    public void setSigningCerts(String signingCerts) {
        this.signingCerts = signingCerts;
    }
}

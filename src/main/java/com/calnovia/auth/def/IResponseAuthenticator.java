package com.calnovia.auth.def;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Signs a response, or rebuilds its signature so that a verifier can compare it.
 */
public interface IResponseAuthenticator {

    void authenticate(IResponse response, ITokenKey apiKey, Date date, String nonce) throws UnsupportedEncodingException;

    String buildAuthorizationHeader(IResponse response, ITokenKey apiKey, Date date, String nonce) throws UnsupportedEncodingException;

    String buildCanonicalResponse(IResponse response);
}

package com.calnovia.auth.def;

import com.calnovia.auth.support.RequestAuthenticationException;

import java.io.UnsupportedEncodingException;

/**
 * Adds the authentication headers of one scheme to a request.
 */
public interface IRequestAuthenticator {

    void authenticate(IRequest request, IApiKey apiKey) throws RequestAuthenticationException, UnsupportedEncodingException;

    void authenticate(IRequest request, IApiKey apiKey, String nonce) throws RequestAuthenticationException, UnsupportedEncodingException;
}

package com.calnovia.auth.def;

import com.calnovia.auth.support.DigestVerificationFailedException;

/**
 * Checks that a response was signed by the service for the request sent with the given nonce.
 */
public interface IResponseVerifier {

    void verify(IResponse response, IResponseAuthenticator responseAuthenticator, IApiKey apiKey, String nonce) throws DigestVerificationFailedException;
}

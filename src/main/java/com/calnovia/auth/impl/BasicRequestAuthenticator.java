/*
 * Authenticates a request with the Basic scheme. It joins user name and password with a colon,
 * Base64-encodes the UTF-8 bytes and sets the result as the Authorization header.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.def.IRequestAuthenticator;
import com.calnovia.auth.impl.keys.ADCredentialsKey;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Sets an Authorization header of the Basic scheme from directory credentials. The nonce is not
 * used, since Basic responses are not signed.
 */
public class BasicRequestAuthenticator implements IRequestAuthenticator {

    @Override
    public void authenticate(IRequest request, IApiKey apiKey) {
        // Any other key type fails at once, before the request is touched.
        if (!(apiKey instanceof ADCredentialsKey)) {
            throw new IllegalArgumentException("apiKey must be of type ADCredentialsKey");
        }
        ADCredentialsKey credentials = (ADCredentialsKey) apiKey;
        // E.g. user "ana" and password "pw" give "ana:pw", sent as "Basic YW5hOnB3"; a null part
        // turns into the text "null".
        String userPass = credentials.getUserName() + ":" + credentials.getPassword();
        // set replaces any Authorization values already present.
        request.getHeaders().set(AuthSettings.AUTHORIZATION_HEADER,
                "Basic " + Base64.encodeBase64String(userPass.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void authenticate(IRequest request, IApiKey apiKey, String nonce) {
        authenticate(request, apiKey);
    }
}

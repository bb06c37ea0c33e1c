/*
 * Maps a scheme to a new response authenticator on each call, for the two schemes whose responses
 * carry signatures.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IResponseAuthenticator;
import com.calnovia.auth.def.IResponseAuthenticatorFactory;

public class DefaultResponseAuthenticatorFactory implements IResponseAuthenticatorFactory {

    /**
     * Basic responses are not signed, so BASIC and no scheme give null.
     */
    @Override
    public IResponseAuthenticator create(AuthenticationScheme scheme) {
        // Plain equality tests let a null scheme fall through to null with no exception.
        if (scheme == AuthenticationScheme.DIGEST) {
            return new DigestResponseAuthenticator();
        }
        if (scheme == AuthenticationScheme.JWS) {
            return new JoseResponseAuthenticator();
        }
        return null;
    }
}

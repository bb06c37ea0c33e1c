package com.calnovia.auth.impl;

import com.calnovia.auth.def.IResponseVerifier;
import com.calnovia.auth.def.IResponseVerifierFactory;

public class DefaultResponseVerifierFactory implements IResponseVerifierFactory {

    /**
     * Basic responses are not signed, so BASIC and no scheme give null and nothing is verified.
     */
    @Override
    public IResponseVerifier create(AuthenticationScheme scheme) {
        if (scheme == AuthenticationScheme.DIGEST) {
            return new DigestResponseVerifier();
        }
        if (scheme == AuthenticationScheme.JWS) {
            return new JoseResponseVerifier();
        }
        return null;
    }
}

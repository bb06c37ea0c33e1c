/*
 * Maps a scheme to a new request authenticator on each call.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IRequestAuthenticator;
import com.calnovia.auth.def.IRequestAuthenticatorFactory;

public class DefaultRequestAuthenticatorFactory implements IRequestAuthenticatorFactory {

    /**
     * Gives null when no scheme is given.
     */
    @Override
    public IRequestAuthenticator create(AuthenticationScheme scheme) {
        // Checked first because a switch on a null enum throws NullPointerException.
        if (scheme == null) {
            return null;
        }
        switch (scheme) {
            case BASIC:
                return new BasicRequestAuthenticator();
            case JWS:
                return new JoseRequestAuthenticator();
            // With three constants in the enum, only DIGEST reaches this branch.
            default:
                return new DigestRequestAuthenticator();
        }
    }
}

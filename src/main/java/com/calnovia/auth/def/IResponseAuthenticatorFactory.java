/*
 * Picks the response authenticator that rebuilds signatures for a scheme.
 */
package com.calnovia.auth.def;

import com.calnovia.auth.impl.AuthenticationScheme;

public interface IResponseAuthenticatorFactory {

    IResponseAuthenticator create(AuthenticationScheme scheme);
}

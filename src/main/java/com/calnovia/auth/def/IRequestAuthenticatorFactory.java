/*
 * Picks the request authenticator that adds headers for a scheme.
 */
package com.calnovia.auth.def;

import com.calnovia.auth.impl.AuthenticationScheme;

public interface IRequestAuthenticatorFactory {

    IRequestAuthenticator create(AuthenticationScheme scheme);
}

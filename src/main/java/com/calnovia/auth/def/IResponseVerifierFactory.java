/*
 * Picks the verifier that checks response signatures for a scheme.
 */
package com.calnovia.auth.def;

import com.calnovia.auth.impl.AuthenticationScheme;

public interface IResponseVerifierFactory {

    IResponseVerifier create(AuthenticationScheme scheme);
}

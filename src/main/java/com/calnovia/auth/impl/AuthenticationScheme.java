package com.calnovia.auth.impl;

/**
 * The ways a request can be authenticated: Basic for directory credentials, Digest for a shared
 * key and JWS for a private key.
 */
public enum AuthenticationScheme {
    BASIC,
    DIGEST,
    JWS
}

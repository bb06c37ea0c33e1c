package com.calnovia.auth.impl;

import java.util.Map;

/**
 * Settings read by the authenticators each time a request is signed.
 */
public class AuthSettings {

    public static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * When set, a header of this name carrying the resource URL is added to every signed request.
     */
    public static String IDX_ORIGIN_HEADER = null;

    /**
     * When set, these headers are added to every signed request.
     */
    public static Map<String, String> CUSTOM_HEADERS = null;
}

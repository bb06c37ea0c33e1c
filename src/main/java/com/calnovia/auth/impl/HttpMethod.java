package com.calnovia.auth.impl;

/**
 * The HTTP methods that can be sent; the name is the method that is signed.
 */
public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS
}

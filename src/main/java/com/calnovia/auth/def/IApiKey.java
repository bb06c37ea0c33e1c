package com.calnovia.auth.def;

/**
 * A key of any kind that a request can be authenticated with.
 */
public interface IApiKey {
}

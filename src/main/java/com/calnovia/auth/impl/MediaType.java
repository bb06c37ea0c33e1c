/*
 * Splits a Content-Type value once, when it is parsed, into three fixed parts; toString joins them
 * back.
 */
package com.calnovia.auth.impl;

/**
 * The value of a Content-Type header, split into its type, subtype and parameters.
 */
public class MediaType {

    private final String type;
    private final String subtype;
    private final String parameters;

    private MediaType(String type, String subtype, String parameters) {
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    /**
     * Parses "type/subtype; name=value", e.g. "application/json; charset=UTF-8".
     */
    public static MediaType parseMediaType(String value) {
        // Only the first semicolon splits, so "text/html; charset=UTF-8; q=1" keeps
        // "charset=UTF-8; q=1" as one parameter string.
        int semicolon = value.indexOf(';');
        String fullType = (semicolon < 0 ? value : value.substring(0, semicolon)).trim();
        String parameters = semicolon < 0 ? "" : value.substring(semicolon + 1).trim();
        int slash = fullType.indexOf('/');
        if (slash < 0) {
            return new MediaType(fullType, "*", parameters);
        }
        return new MediaType(fullType.substring(0, slash), fullType.substring(slash + 1), parameters);
    }

    @Override
    public String toString() {
        // An empty parameter string adds nothing, so "application/json" prints back unchanged.
        return type + "/" + subtype + (parameters.isEmpty() ? "" : "; " + parameters);
    }
}

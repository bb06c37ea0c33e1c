package com.calnovia.auth.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Query parameters sorted by name.
 */
public class QueryString extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Reads "a=1&b=2" into a QueryString, decoding names and values as UTF-8.
     */
    public static QueryString parse(String query) {
        QueryString queryString = new QueryString();
        if (query == null || query.isEmpty()) {
            return queryString;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            queryString.put(decode(name), decode(value));
        }
        return queryString;
    }

    /**
     * The pairs as "name=value" joined by "&", URL-encoded in UTF-8. The canonical form encodes a
     * space as "%20" and leaves "~" as it is, where the plain form uses form encoding.
     */
    public String toString(boolean canonical) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey(), canonical)).append('=');
            if (entry.getValue() != null) {
                sb.append(encode(entry.getValue(), canonical));
            }
        }
        return sb.toString();
    }

    private static String encode(String value, boolean canonical) {
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            return canonical ? encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

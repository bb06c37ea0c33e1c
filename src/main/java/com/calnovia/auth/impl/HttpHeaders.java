package com.calnovia.auth.impl;

import com.calnovia.auth.util.MultiValueMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP headers in the order they were added. Names keep their case exactly, so a lookup must use
 * the spelling the header was stored under.
 */
public class HttpHeaders extends LinkedHashMap<String, List<String>> implements MultiValueMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";

    @Override
    public String getFirst(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void add(String name, String value) {
        computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
    }

    @Override
    public void set(String name, String value) {
        List<String> values = new ArrayList<String>();
        values.add(value);
        put(name, values);
    }

    @Override
    public void setAll(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Map<String, String> toSingleValueMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String name : keySet()) {
            result.put(name, getFirst(name));
        }
        return result;
    }

    /**
     * The parsed Content-Type header, or null when there is none.
     */
    public MediaType getContentType() {
        String value = getFirst(CONTENT_TYPE);
        return value == null ? null : MediaType.parseMediaType(value);
    }

    /**
     * The Content-Length header, or -1 when there is none.
     */
    public long getContentLength() {
        String value = getFirst(CONTENT_LENGTH);
        return value == null ? -1 : Long.parseLong(value.trim());
    }
}

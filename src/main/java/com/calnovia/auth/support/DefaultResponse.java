/*
 * Holds a received response: status, content type, body stream and declared length are fixed when
 * it is built, while the header map can be filled in place through getHeaders() or replaced by
 * setHeaders().
 */
package com.calnovia.auth.support;

import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.MediaType;

import java.io.InputStream;

/**
 * A response as received; its headers start empty until setHeaders replaces them.
 */
public class DefaultResponse implements IResponse {

    private final int httpStatus;
    private final MediaType contentType;
    private final InputStream body;
    private final long contentLength;
    private HttpHeaders headers = new HttpHeaders();

    public DefaultResponse(int httpStatus, MediaType contentType, InputStream body, long contentLength) {
        this.httpStatus = httpStatus;
        this.contentType = contentType;
        this.body = body;
        this.contentLength = contentLength;
    }

    @Override
    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(HttpHeaders headers) {
        // Keeps the given map itself rather than a copy, unlike DefaultRequest.setHeaders, so
        // later changes made through either reference show in both.
        this.headers = headers;
    }

    @Override
    public InputStream getBody() {
        return body;
    }

    public MediaType getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }
}

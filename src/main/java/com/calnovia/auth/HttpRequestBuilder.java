/*
 * Collects a request's parts through chained setters and turns them into a DefaultRequest on
 * build. The method is fixed when the builder is made. Each setter stores its value, returns the
 * same builder and overwrites any earlier value. Nothing is checked, so parts never set reach
 * DefaultRequest as null.
 */
package com.calnovia.auth;

import com.calnovia.auth.def.IHttpRequestBuilder;
import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.QueryString;
import com.calnovia.auth.support.DefaultRequest;

import java.io.InputStream;

/**
 * Builds a {@link DefaultRequest}; loaded by name from HttpRequests.method.
 */
public class HttpRequestBuilder implements IHttpRequestBuilder {

    private final HttpMethod method;
    private String url;
    private QueryString queryString;
    private HttpHeaders headers;
    private InputStream body;
    /**
     * -1 marks an unknown length until body is called, matching what HttpHeaders.getContentLength
     * gives when there is no header.
     */
    private long contentLength = -1;

    public HttpRequestBuilder(HttpMethod method) {
        this.method = method;
    }

    @Override
    public IHttpRequestBuilder url(String href) {
        this.url = href;
        return this;
    }

    @Override
    public IHttpRequestBuilder queryString(QueryString queryString) {
        this.queryString = queryString;
        return this;
    }

    @Override
    public IHttpRequestBuilder headers(HttpHeaders headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public IHttpRequestBuilder body(InputStream body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    @Override
    public IRequest build() {
        return new DefaultRequest(method, url, queryString, headers, body, contentLength);
    }
}

package com.calnovia.auth.support;

import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.QueryString;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

/**
 * A request to send. A query written in the href is moved into the query string, so the resource
 * URL never carries one and what is signed is what is sent.
 */
public class DefaultRequest implements IRequest {

    private final HttpMethod method;
    private final URI resourceUrl;
    private QueryString queryString = new QueryString();
    private HttpHeaders headers = new HttpHeaders();
    private InputStream body;

    public DefaultRequest(HttpMethod method, String href, QueryString query, HttpHeaders headers, InputStream body, long contentLength) {
        this.method = method;
        URI uri = URI.create(href);
        if (uri.getRawQuery() != null) {
            queryString.putAll(QueryString.parse(uri.getRawQuery()));
            uri = URI.create(href.substring(0, href.indexOf('?')));
        }
        this.resourceUrl = uri;
        if (query != null) {
            queryString.putAll(query);
        }
        if (headers != null) {
            setHeaders(headers);
        }
        setBody(body, contentLength);
    }

    @Override
    public HttpMethod getMethod() {
        return method;
    }

    @Override
    public URI getResourceUrl() {
        return resourceUrl;
    }

    @Override
    public QueryString getQueryString() {
        return queryString;
    }

    @Override
    public void setQueryString(QueryString queryString) {
        this.queryString = queryString;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    /**
     * Takes a copy, so headers added to this request later do not reach the given map.
     */
    @Override
    public void setHeaders(HttpHeaders headers) {
        this.headers = new HttpHeaders();
        headers.forEach((name, values) -> this.headers.put(name, new ArrayList<String>(values)));
    }

    @Override
    public InputStream getBody() {
        return body;
    }

    /**
     * A body of known length also sets the Content-Length header.
     */
    @Override
    public void setBody(InputStream body, long contentLength) {
        this.body = body;
        if (body != null && contentLength >= 0) {
            headers.set(HttpHeaders.CONTENT_LENGTH, Long.toString(contentLength));
        }
    }
}

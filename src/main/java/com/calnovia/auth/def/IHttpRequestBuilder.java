package com.calnovia.auth.def;

import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.QueryString;

import java.io.InputStream;

/**
 * Builds an {@link IRequest} for the method it was created with.
 */
public interface IHttpRequestBuilder {

    IHttpRequestBuilder url(String href);

    IHttpRequestBuilder queryString(QueryString queryString);

    IHttpRequestBuilder headers(HttpHeaders headers);

    IHttpRequestBuilder body(InputStream body, long contentLength);

    IRequest build();
}

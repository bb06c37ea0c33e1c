/*
 * An HTTP request to be signed and sent: method and resource URL are read-only, while query
 * string, headers and body can be replaced before sending.
 */
package com.calnovia.auth.def;

import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.QueryString;

import java.io.InputStream;
import java.net.URI;

public interface IRequest {

    HttpMethod getMethod();

    URI getResourceUrl();

    QueryString getQueryString();

    void setQueryString(QueryString queryString);

    HttpHeaders getHeaders();

    void setHeaders(HttpHeaders headers);

    InputStream getBody();

    void setBody(InputStream body, long contentLength);
}

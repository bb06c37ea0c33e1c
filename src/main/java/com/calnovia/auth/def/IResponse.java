/*
 * A received response: its status, body stream and replaceable headers.
 */
package com.calnovia.auth.def;

import com.calnovia.auth.impl.HttpHeaders;

import java.io.InputStream;

public interface IResponse {

    int getHttpStatus();

    HttpHeaders getHeaders();

    void setHeaders(HttpHeaders headers);

    InputStream getBody();
}

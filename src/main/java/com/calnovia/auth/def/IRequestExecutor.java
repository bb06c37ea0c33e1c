/*
 * Sends a request and returns its response; failures surface as RestException.
 */
package com.calnovia.auth.def;

import com.calnovia.auth.support.RestException;

import java.io.UnsupportedEncodingException;

public interface IRequestExecutor {

    IResponse executeRequest(IRequest request) throws RestException, UnsupportedEncodingException;
}

package com.calnovia.auth.impl;

import com.calnovia.auth.def.IHttpRequestBuilder;
import com.calnovia.auth.lang.Classes;

import java.lang.reflect.Constructor;

public final class HttpRequests {

    /**
     * The class is looked up by name once, when HttpRequests is initialised.
     */
    private static final Class<IHttpRequestBuilder> HTTP_REQUEST_BUILDER =
      Classes.forName("com.calnovia.auth.HttpRequestBuilder");

    /**
     * Returns a new request builder for the specified HTTP method.
     *
     * @param method the target method of the HTTP request, for example, GET, POST, etc.
     * @return a new builder for building requests for the specified method
     */
    public static IHttpRequestBuilder method(HttpMethod method)
      throws IllegalArgumentException {

        // The builder must have a constructor taking a single HttpMethod. Each call returns a new
        // builder.
        Constructor<IHttpRequestBuilder> ctor =
          Classes.getConstructor(HTTP_REQUEST_BUILDER, HttpMethod.class);
        return Classes.instantiate(ctor, method);
    }
}

package com.calnovia.auth.client;

import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.support.RestException;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Turns an {@link IRequest} into the Apache HttpClient request that sends it.
 */
public class HttpClientRequestFactory {

    /**
     * @param request the request, already authenticated
     * @param entity  the body to send for a method that has one; when null, one is made over the
     *                request's body, buffered so that HttpClient can send it again, as it must to answer
     *                a proxy's challenge
     * @return the HttpClient request for the method, on the resource URL with the query string
     */
    public HttpRequestBase createHttpClientRequest(IRequest request, HttpEntity entity) {
        String query = request.getQueryString().toString(false);
        URI uri = URI.create(request.getResourceUrl() + (query.isEmpty() ? "" : "?" + query));

        HttpRequestBase httpRequest;
        switch (request.getMethod()) {
            case HEAD:
                httpRequest = new HttpHead(uri);
                break;
            case POST:
                httpRequest = new HttpPost(uri);
                break;
            case PUT:
                httpRequest = new HttpPut(uri);
                break;
            case PATCH:
                httpRequest = new HttpPatch(uri);
                break;
            case DELETE:
                httpRequest = new HttpDelete(uri);
                break;
            case OPTIONS:
                httpRequest = new HttpOptions(uri);
                break;
            default:
                httpRequest = new HttpGet(uri);
        }

        // HttpClient sets Content-Length from the entity and refuses a second one.
        for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
            if (HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                httpRequest.addHeader(header.getKey(), value);
            }
        }

        if (httpRequest instanceof HttpEntityEnclosingRequest) {
            if (entity == null && request.getBody() != null) {
                try {
                    entity = new BufferedHttpEntity(new InputStreamEntity(request.getBody(), request.getHeaders().getContentLength()));
                } catch (IOException e) {
                    throw new RestException("Unable to read the request body: " + e.getMessage(), e);
                }
            }
            ((HttpEntityEnclosingRequest) httpRequest).setEntity(entity);
        }
        return httpRequest;
    }
}

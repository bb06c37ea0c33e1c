/*
 * Checks how DefaultRequest, built through HttpRequests, separates the URL from its query and
 * records the body length, and how HttpClientRequestFactory turns it back into an HttpClient
 * request. The query and the Content-Length travel differently in the two forms: as fields and
 * headers on the request, and as the URI and entity on the HttpClient side.
 */
package com.calnovia.auth.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnovia.auth.client.HttpClientRequestFactory;
import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.HttpRequests;
import com.calnovia.auth.util.StringInputStream;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Test;

public class DefaultRequestTest {

    @Test
    public void queryInTheUrlMovesToTheQueryStringAndIsSentBack() {
        IRequest request = HttpRequests.method(HttpMethod.GET)
                .url("http://localhost:8089/accounts?page=2&owner=J%C3%BCrgen+M")
                .build();

        // The query has been moved out, so the resource URL ends at the path.
        assertEquals("http://localhost:8089/accounts", request.getResourceUrl().toString());
        assertEquals("Jürgen M", request.getQueryString().get("owner"));
        // toString(true) puts owner before page even though page was written first, and it encodes
        // the space as %20, whereas the URI actually sent uses +.
        assertEquals("owner=J%C3%BCrgen%20M&page=2", request.getQueryString().toString(true));
        // No body was given, so no length was recorded, and getContentLength reports -1.
        assertEquals(-1, request.getHeaders().getContentLength());
        HttpRequestBase sent = new HttpClientRequestFactory().createHttpClientRequest(request, null);
        assertEquals("GET", sent.getMethod());
        // The factory joins the query back onto the resource URL, in the same key order, with +
        // for the space.
        assertEquals("http://localhost:8089/accounts?owner=J%C3%BCrgen+M&page=2", sent.getURI().toString());
    }

    @Test
    public void bodyLengthStandsInTheHeadersAndOnTheEntity() {
        IRequest request = HttpRequests.method(HttpMethod.POST)
                .url("http://localhost:8089/accounts")
                .body(new StringInputStream("{\"owner\":\"ü\"}"), 14)
                .build();

        // The body is 13 characters, but ü takes two UTF-8 bytes, so 14 is its byte length.
        assertEquals(14, request.getHeaders().getContentLength());
        HttpRequestBase sent = new HttpClientRequestFactory().createHttpClientRequest(request, null);
        // HttpClient takes the length from the entity and refuses a second header.
        assertNull(sent.getFirstHeader("Content-Length"));
        // The length reaches HttpClient through the entity instead of the header.
        assertEquals(14, ((HttpEntityEnclosingRequest) sent).getEntity().getContentLength());
    }
}

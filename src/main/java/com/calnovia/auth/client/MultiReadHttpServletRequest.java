package com.calnovia.auth.client;

import com.calnovia.auth.def.IRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Holds a request's body in memory, so it can be sent and then read again for logging.
 */
public class MultiReadHttpServletRequest {

    private final byte[] body;

    /**
     * Reads the request's body to its end.
     */
    public MultiReadHttpServletRequest(IRequest request) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = request.getBody()) {
            in.transferTo(buffer);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the request body", e);
        }
        this.body = buffer.toByteArray();
    }

    /**
     * A new stream over the body at each call.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }

    public long getLength() {
        return body.length;
    }
}

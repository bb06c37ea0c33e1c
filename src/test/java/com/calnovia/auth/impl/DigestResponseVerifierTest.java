/*
 * Checks DigestResponseVerifier against responses signed by DigestResponseAuthenticator with a
 * fixed shared key. signed() lets the authenticator add its headers, withBody() copies those
 * headers onto a new response over a new body stream as a client would receive it, and verify()
 * runs the verifier with the same authenticator, a key and a nonce. Each failing case changes one
 * thing (nonce, key, body or the Auth-Date header) and expects DigestVerificationFailedException.
 */
package com.calnovia.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.impl.keys.SharedSecretApiKey;
import com.calnovia.auth.support.DefaultResponse;
import com.calnovia.auth.support.DigestVerificationFailedException;
import com.calnovia.auth.util.StringInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class DigestResponseVerifierTest {

    private static final SharedSecretApiKey KEY = key("0123456789abcdef0123456789abcdef");

    private static SharedSecretApiKey key(String secret) {
        // The secret is stored as Base64 of the text's bytes; getBytes() uses the platform
        // charset, which gives the same bytes for these ASCII secrets.
        return new SharedSecretApiKey("key-1", Base64.encodeBase64String(secret.getBytes()));
    }

    /** The response as the service signs it. */
    private static DefaultResponse signed(String body, String nonce) throws Exception {
        // body.length() counts characters, which equals the byte length only because every body in
        // this class is ASCII.
        DefaultResponse response = new DefaultResponse(200, null, new StringInputStream(body), body.length());
        // Set before authenticate so that Content-Type is among the headers present when the
        // response is signed.
        response.getHeaders().set("Content-Type", "application/json");
        new DigestResponseAuthenticator().authenticate(response, KEY, new Date(), nonce);
        return response;
    }

    /** The same headers over another body, as a client would receive a changed response. */
    private static DefaultResponse withBody(IResponse response, String body) {
        DefaultResponse changed = new DefaultResponse(200, null, new StringInputStream(body), body.length());
        changed.getHeaders().putAll(response.getHeaders());
        return changed;
    }

    private static void verify(IResponse response, SharedSecretApiKey key, String nonce) throws Exception {
        new DigestResponseVerifier().verify(response, new DigestResponseAuthenticator(), key, nonce);
    }

    @Test
    public void responseSignedWithTheKeyAndNonceVerifies() throws Exception {
        // Verifies a copy with a new stream over the same text, so the check does not depend on
        // what signing left in the original body stream.
        verify(withBody(signed("{\"a\":1}", "nonce-1"), "{\"a\":1}"), KEY, "nonce-1");
    }

    @Test
    public void responseIsRejectedForAnotherNonceKeyOrBodyOrWithoutAuthDate() throws Exception {
        DefaultResponse response = signed("{\"a\":1}", "nonce-1");
        assertThrows(DigestVerificationFailedException.class, () -> verify(response, KEY, "nonce-2"));
        assertThrows(DigestVerificationFailedException.class,
                () -> verify(response, key("fedcba9876543210fedcba9876543210"), "nonce-1"));
        assertThrows(DigestVerificationFailedException.class,
                () -> verify(withBody(response, "{\"a\":2}"), KEY, "nonce-1"));
        DefaultResponse undated = withBody(response, "{\"a\":1}");
        // Everything else is unchanged, so the refusal comes from the missing Auth-Date header
        // alone.
        undated.getHeaders().remove("Auth-Date");
        assertThrows(DigestVerificationFailedException.class, () -> verify(undated, KEY, "nonce-1"));
    }

    @Test
    public void bodyLongerThanTheStreamBufferVerifiesAndCanStillBeRead() throws Exception {
        String body = "{\"a\":\"" + "x".repeat(20000) + "\"}";
        DefaultResponse response = signed(body, "nonce-1");
        // A BufferedInputStream has no toString() holding the text, unlike StringInputStream, so
        // the verifier has to read more than the 8192-byte default buffer from the stream itself.
        DefaultResponse received = new DefaultResponse(200, null,
                new BufferedInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))), body.length());
        received.getHeaders().putAll(response.getHeaders());

        verify(received, KEY, "nonce-1");
        // Reading the body again after verify shows that verifying left all of it readable for the
        // caller.
        assertEquals(body, new String(received.getBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}

/*
 * Checks that PropFileCredentialsProvider takes its key, service URL and response key from a
 * properties stream, and that a missing classpath resource fails when the provider is constructed.
 */
package com.calnovia.clientSDK.credentialsProviders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.calnovia.clientSDK.exceptions.ClientInitializationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PropFileCredentialsProviderTest {

    @Test
    public void keyBaseUrlAndResponseKeyComeFromTheStream() throws Exception {
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // sharedKey holds the Base64 text of the 32 raw secret bytes.
        String file = "sharedKeyId=key-7\nsharedKey=" + java.util.Base64.getEncoder().encodeToString(secret)
                + "\nserviceUrl=http://localhost:9000/api\n";
        PropFileCredentialsProvider provider = new PropFileCredentialsProvider(
                new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));

        assertEquals("key-7", provider.getApiKey().getId());
        assertEquals("http://localhost:9000/api", provider.getBaseUrl());
        // The response key is the very same object as the signing key, so one shared secret both
        // signs requests and verifies answers.
        assertSame(provider.getApiKey(), provider.getResponseApiKey());
        // The key signs with the decoded secret, not with its Base64 text.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] data = "20261218Digest".getBytes(StandardCharsets.UTF_8);
        // Any input bytes would do here: the MACs match only if applySignature is HmacSHA256 keyed
        // with the 32 decoded bytes.
        assertArrayEquals(mac.doFinal(data), provider.getApiKey().applySignature(data));
    }

    @Test
    public void missingResourceIsAnInitializationError() {
        // A resource that cannot be found surfaces as the checked ClientInitializationException
        // from the constructor.
        assertThrows(ClientInitializationException.class, () -> new PropFileCredentialsProvider("no-such-credentials.properties"));
    }
}

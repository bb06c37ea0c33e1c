package com.calnovia.auth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.HttpRequests;
import com.calnovia.auth.impl.JoseResponseAuthenticator;
import com.calnovia.auth.impl.keys.SharedSecretApiKey;
import com.calnovia.auth.support.RestException;
import com.calnovia.auth.util.CertsUtil;
import com.calnovia.auth.util.StringInputStream;
import com.calnovia.clientSDK.credentialsProviders.ADCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.AsymCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.EncryptedKeyPropFileCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.PropFileCredentialsProvider;
import com.calnovia.example.Example;
import com.calnovia.stub.ServiceStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpConnection;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through the executor, as the example builds it, against the service stand-in.
 */
public class HttpClientRequestExecutorTest {

    private static final AtomicInteger flakyCalls = new AtomicInteger();
    private static HttpServer server;
    private static String baseUrl;

    @BeforeClass
    public static void startStandIn() throws Exception {
        ServiceStandIn standIn = new ServiceStandIn();
        HttpRequestHandler moved = (request, response, context) -> {
            response.setStatusCode(301);
            response.setHeader("Location", baseUrl + "/moved-too");
        };
        HttpRequestHandler movedToo = (request, response, context) -> {
            response.setStatusCode(307);
            response.setHeader("Location", baseUrl + "/accounts");
        };
        // Drops the connection without an answer four times: HttpClient itself resends an idempotent
        // request three times, so the fourth drop reaches the executor.
        HttpRequestHandler flaky = (request, response, context) -> {
            if (flakyCalls.incrementAndGet() <= 4) {
                ((HttpConnection) context.getAttribute(HttpCoreContext.HTTP_CONNECTION)).shutdown();
            } else {
                standIn.handle(request, response, context);
            }
        };
        server = ServiceStandIn.start(0, Map.of("/moved", moved, "/moved-too", movedToo, "/flaky", flaky));
        baseUrl = "http://localhost:" + server.getLocalPort();
    }

    @AfterClass
    public static void stopStandIn() {
        server.shutdown(0, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static InputStream resource(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }

    private static PropFileCredentialsProvider propFileProvider() throws Exception {
        PropFileCredentialsProvider provider = new PropFileCredentialsProvider("credentials.properties");
        provider.setBaseUrl(baseUrl);
        return provider;
    }

    private static AsymCredentialsProvider.AsymCredentialsProviderBuilder asymBuilder() {
        return new AsymCredentialsProvider.AsymCredentialsProviderBuilder()
                .setJksInputStream(resource("client.p12"))
                .setJksPassword("changeit")
                .setCredentialsInputStream(resource("asym-credentials.properties"))
                .setBaseUrl(baseUrl);
    }

    private static ADCredentialsProvider adProvider(String password) throws Exception {
        Properties ad = new Properties();
        ad.load(resource("ad-credentials.properties"));
        return new ADCredentialsProvider(baseUrl, ad.getProperty("userName"), password == null ? ad.getProperty("password") : password);
    }

    private static IResponse get(HttpClientRequestExecutor executor, String pathAndQuery) throws Exception {
        return executor.executeRequest(HttpRequests.method(HttpMethod.GET).url(baseUrl + pathAndQuery).build());
    }

    @Test
    public void digestWithTheSharedKeyFromThePropertiesFile() throws Exception {
        String json = "{\"owner\":\"Jürgen\"}";
        IResponse response = Example.executor(propFileProvider()).executeRequest(HttpRequests.method(HttpMethod.POST)
                .url(baseUrl + "/accounts?owner=J%C3%BCrgen+M&page=1")
                .body(new StringInputStream(json), json.getBytes(StandardCharsets.UTF_8).length)
                .build());

        assertEquals(200, response.getHttpStatus());
        assertEquals("{\"method\":\"POST\",\"path\":\"/accounts\",\"query\":{\"owner\":\"Jürgen M\",\"page\":\"1\"},"
                + "\"body\":\"{\\\"owner\\\":\\\"Jürgen\\\"}\"}", response.getBody().toString());
    }

    @Test
    public void digestWithTheKeyDecryptedFromTheKeyStore() throws Exception {
        EncryptedKeyPropFileCredentialsProvider provider = new EncryptedKeyPropFileCredentialsProvider(
                "client.p12", "changeit", "encrypted-credentials.properties", null, null);
        provider.setBaseUrl(baseUrl);

        IResponse response = get(Example.executor(provider), "/accounts?page=1");

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.getBody().toString().contains("\"query\":{\"page\":\"1\"}"));
    }

    @Test
    public void jwsWithTheAsymProviderThenWithTheStoredServerCertificate() throws Exception {
        AsymCredentialsProvider provider = asymBuilder().build();
        HttpClientRequestExecutor executor = Example.executor(provider);

        IResponse first = get(executor, "/accounts?page=1");
        assertEquals(200, first.getHttpStatus());
        assertNotNull(provider.getResponseApiKey().getCert());

        // The client now names the certificate it holds, so the service sends no chain and the
        // answer is verified against the stored certificate.
        IResponse second = get(executor, "/accounts?page=2");
        assertEquals(200, second.getHttpStatus());
        assertNull(new JoseResponseAuthenticator().getJWSPayloadFromHeader(second.getHeaders().getFirst("Authorization")).getSigningCerts());
    }

    @Test
    public void basicWithTheDirectoryCredentials() throws Exception {
        IResponse response = get(Example.executor(adProvider(null)), "/accounts");

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.getBody().toString().contains("\"path\":\"/accounts\""));
    }

    @Test
    public void wrongSharedKeyOrPasswordIsRefused() throws Exception {
        PropFileCredentialsProvider provider = propFileProvider();
        provider.setApiKey(new SharedSecretApiKey(provider.getApiKey().getId(), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        RestException refused = assertThrows(RestException.class, () -> get(Example.executor(provider), "/accounts"));
        assertEquals(401, refused.getHttpStatus());

        assertEquals(401, get(Example.executor(adProvider("wrong")), "/accounts").getHttpStatus());
    }

    @Test
    public void serverCertificateWithAnotherDnOrCaIsRejected() throws Exception {
        AsymCredentialsProvider otherDn = asymBuilder().setServerCertDN("CN=elsewhere, O=Calnovia Test").build();
        assertThrows(RestException.class, () -> get(Example.executor(otherDn), "/accounts"));

        String clientCert = new String(resource("client.crt").readAllBytes(), StandardCharsets.UTF_8);
        AsymCredentialsProvider otherCa = asymBuilder().setServerCACert(CertsUtil.certsFromString(clientCert).get(0)).build();
        assertThrows(RestException.class, () -> get(Example.executor(otherCa), "/accounts"));
    }

    @Test
    public void redirectsAreFollowedAndSignedAgain() throws Exception {
        IResponse response = get(Example.executor(propFileProvider()), "/moved?page=3");

        assertEquals(200, response.getHttpStatus());
        assertEquals("{\"method\":\"GET\",\"path\":\"/accounts\",\"query\":{\"page\":\"3\"},\"body\":null}", response.getBody().toString());
    }

    @Test
    public void droppedRequestIsRetried() throws Exception {
        IResponse response = get(Example.executor(propFileProvider()), "/flaky");

        assertEquals(200, response.getHttpStatus());
        assertEquals(5, flakyCalls.get());
    }
}

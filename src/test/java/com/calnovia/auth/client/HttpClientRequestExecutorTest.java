/*
 * Sends requests through HttpClientRequestExecutor to a local HTTP server, covering each key
 * scheme and transport case, and checks the JSON echo of the request that ServiceStandIn returns.
 * startStandIn runs once for the class and puts extra paths in front of ServiceStandIn: two
 * redirect hops, a redirect loop, a path that drops connections, a path that records headers, and
 * a proxy for absolute URIs. The handlers read baseUrl only when a request arrives, so it can be
 * set after the server has picked its port. flakyCalls and notedHeaders are static state shared
 * between one handler and one test each.
 */
package com.calnovia.auth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.impl.AuthSettings;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.HttpRequests;
import com.calnovia.auth.impl.JoseResponseAuthenticator;
import com.calnovia.auth.impl.Proxy;
import com.calnovia.auth.impl.keys.SharedSecretApiKey;
import com.calnovia.auth.support.RestException;
import com.calnovia.auth.util.Base64;
import com.calnovia.auth.util.CertsUtil;
import com.calnovia.auth.util.StringInputStream;
import com.calnovia.clientSDK.credentialsProviders.ADCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.AsymCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.EncryptedKeyPropFileCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.PropFileCredentialsProvider;
import com.calnovia.example.Example;
import com.calnovia.stub.ServiceStandIn;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpConnection;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through the executor, as the example builds it, against the service stand-in.
 */
public class HttpClientRequestExecutorTest {

    /**
     * Counts every request to /flaky for the whole class and is never reset, so
     * droppedRequestIsRetried's expected count of 5 holds only while it is the one test that calls
     * /flaky.
     */
    private static final AtomicInteger flakyCalls = new AtomicInteger();
    /**
     * Maps a header name to the value last seen on /noted; put overwrites, so a name sent twice
     * keeps only its last value.
     */
    private static final Map<String, String> notedHeaders = new ConcurrentHashMap<>();
    private static HttpServer server;
    /**
     * Set once the server has started, because port 0 picks the port; every handler builds its
     * Location from it at request time.
     */
    private static String baseUrl;

    @BeforeClass
    public static void startStandIn() throws Exception {
        ServiceStandIn standIn = new ServiceStandIn();
        // /moved answers 301 toward /moved-too, which answers 307 toward /accounts, so one request
        // follows two hops with different codes. Neither Location carries a query, yet
        // redirectsAreFollowedAndSignedAgain expects page=3 in the final echo.
        HttpRequestHandler moved = (request, response, context) -> {
            response.setStatusCode(301);
            response.setHeader("Location", baseUrl + "/moved-too");
        };
        HttpRequestHandler movedToo = (request, response, context) -> {
            response.setStatusCode(307);
            response.setHeader("Location", baseUrl + "/accounts");
        };
        // Points back at itself, so following it never reaches an answer, and
        // redirectLoopEndsWithAnError relies on the executor stopping.
        HttpRequestHandler loop = (request, response, context) -> {
            response.setStatusCode(302);
            response.setHeader("Location", baseUrl + "/loop");
        };
        // Drops the connection without an answer four times: HttpClient itself resends an idempotent
        // request three times, so the fourth drop reaches the executor.
        HttpRequestHandler flaky = (request, response, context) -> {
            // incrementAndGet makes calls 1 to 4 drop the connection and call 5 reach
            // ServiceStandIn, so one successful request leaves the counter at 5.
            if (flakyCalls.incrementAndGet() <= 4) {
                ((HttpConnection) context.getAttribute(HttpCoreContext.HTTP_CONNECTION)).shutdown();
            } else {
                standIn.handle(request, response, context);
            }
        };
        // Records the headers as they arrive on the wire, before ServiceStandIn checks the
        // signature, so the test can see what was actually sent.
        HttpRequestHandler noting = (request, response, context) -> {
            for (Header header : request.getAllHeaders()) {
                notedHeaders.put(header.getName(), header.getValue());
            }
            standIn.handle(request, response, context);
        };
        // A request line with an absolute URI is sent to a proxy. This one asks for Basic
        // credentials, then forwards the request to the stand-in and hands back its answer.
        String proxyCredentials = "Basic " + Base64.encodeBase64String("proxy-user:proxy-secret".getBytes(StandardCharsets.UTF_8));
        // Case-insensitive names that are not passed through in either direction. proxy-.* keeps
        // Proxy-Authorization from reaching the service, and Content-Length and Transfer-Encoding
        // are left for the forwarded entity to set, since HttpClient refuses a request that
        // already carries its own Content-Length.
        String hopHeaders = "(?i)proxy-.*|connection|content-length|transfer-encoding";
        HttpRequestHandler proxy = (request, response, context) -> {
            // A missing or different Proxy-Authorization gets 407 with a Basic challenge. The
            // client then has to send the whole request again, body included, which
            // bodyIsSentAgainToAProxyThatAsksForCredentials checks in the echo.
            Header credentials = request.getFirstHeader("Proxy-Authorization");
            if (credentials == null || !credentials.getValue().equals(proxyCredentials)) {
                response.setStatusCode(407);
                response.setHeader("Proxy-Authenticate", "Basic realm=\"proxy\"");
                return;
            }
            // A proxy-form request line holds the absolute target URI, so setUri sends the
            // forwarded copy straight to the service on the same server.
            RequestBuilder forward = RequestBuilder.create(request.getRequestLine().getMethod()).setUri(request.getRequestLine().getUri());
            for (Header header : request.getAllHeaders()) {
                if (!header.getName().matches(hopHeaders)) {
                    forward.addHeader(header);
                }
            }
            if (request instanceof HttpEntityEnclosingRequest) {
                forward.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
            }
            // Uses a new client for each forwarded request, closed together with its answer. The
            // answer's entity is copied into a byte array inside the try block because its stream
            // is no longer readable once the response closes.
            try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse answer = client.execute(forward.build())) {
                // Copies the status line unchanged, so a 401 from ServiceStandIn reaches the
                // client through the proxy.
                response.setStatusLine(answer.getStatusLine());
                for (Header header : answer.getAllHeaders()) {
                    if (!header.getName().matches(hopHeaders)) {
                        response.addHeader(header);
                    }
                }
                response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(answer.getEntity())));
            }
        };
        server = ServiceStandIn.start(0, Map.of("/moved", moved, "/moved-too", movedToo, "/loop", loop, "/flaky", flaky,
                "/noted", noting, "http://*", proxy));
        baseUrl = "http://localhost:" + server.getLocalPort();
    }

    @AfterClass
    public static void stopStandIn() {
        server.shutdown(0, TimeUnit.SECONDS);
    }

    /**
     * Reads from the test classpath; ClassLoader.getResourceAsStream gives null for a name it
     * cannot find.
     */
    private static InputStream resource(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }

    /**
     * Takes the keys from credentials.properties but points the provider at the local server's
     * URL.
     */
    private static PropFileCredentialsProvider propFileProvider() throws Exception {
        PropFileCredentialsProvider provider = new PropFileCredentialsProvider("credentials.properties");
        provider.setBaseUrl(baseUrl);
        return provider;
    }

    /**
     * Opens new resource streams on every call, so each provider that a test builds gets unread
     * input.
     */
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
        // A null password keeps the one from the file; any other value replaces it, as "wrong"
        // does in wrongSharedKeyOrPasswordIsRefused.
        return new ADCredentialsProvider(baseUrl, ad.getProperty("userName"), password == null ? ad.getProperty("password") : password);
    }

    private static IResponse get(HttpClientRequestExecutor executor, String pathAndQuery) throws Exception {
        // The query in pathAndQuery is moved into the request's query string when the request is
        // built, as DefaultRequest does.
        return executor.executeRequest(HttpRequests.method(HttpMethod.GET).url(baseUrl + pathAndQuery).build());
    }

    @Test
    public void digestWithTheSharedKeyFromThePropertiesFile() throws Exception {
        // The body holds 18 characters but 19 UTF-8 bytes, because ü takes two, so the length
        // passed below is the byte count.
        String json = "{\"owner\":\"Jürgen\"}";
        IResponse response = Example.executor(propFileProvider()).executeRequest(HttpRequests.method(HttpMethod.POST)
                .url(baseUrl + "/accounts?owner=J%C3%BCrgen+M&page=1")
                .body(new StringInputStream(json), json.getBytes(StandardCharsets.UTF_8).length)
                .build());

        assertEquals(200, response.getHttpStatus());
        // The owner value echoes as "Jürgen M" because %C3%BC decodes to ü and + to a space. The
        // body appears as a JSON string, so its inner quotes come back escaped.
        assertEquals("{\"method\":\"POST\",\"path\":\"/accounts\",\"query\":{\"owner\":\"Jürgen M\",\"page\":\"1\"},"
                + "\"body\":\"{\\\"owner\\\":\\\"Jürgen\\\"}\"}", response.getBody().toString());
    }

    @Test
    public void bodyLongerThanTheStreamBufferIsSignedAndSent() throws Exception {
        // 20000 bytes is more than BufferedInputStream's default 8192-byte buffer. The stream has
        // to be read past one buffer for signing and still be sent whole, which the echo of all
        // the x's shows.
        byte[] json = ("{\"owner\":\"" + "x".repeat(20000) + "\"}").getBytes(StandardCharsets.UTF_8);
        IResponse response = Example.executor(propFileProvider()).executeRequest(HttpRequests.method(HttpMethod.POST)
                .url(baseUrl + "/accounts").body(new BufferedInputStream(new ByteArrayInputStream(json)), json.length).build());

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.getBody().toString().contains("x".repeat(20000)));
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
        // Both requests share one executor and provider, so what the first answer leaves in the
        // provider affects the second request.
        HttpClientRequestExecutor executor = Example.executor(provider);

        IResponse first = get(executor, "/accounts?page=1");
        assertEquals(200, first.getHttpStatus());
        // After the first answer, the provider holds the server certificate taken from the chain
        // ServiceStandIn.jws embedded, since the client had sent no matching serial yet.
        assertNotNull(provider.getResponseApiKey().getCert());

        // The client now names the certificate it holds, so the service sends no chain and the
        // answer is verified against the stored certificate.
        IResponse second = get(executor, "/accounts?page=2");
        assertEquals(200, second.getHttpStatus());
        // ServiceStandIn.jws adds the chain only when the serial header is missing or differs, so
        // null signing certs show that the client sent the serial of the certificate it now holds.
        assertNull(new JoseResponseAuthenticator().getJWSPayloadFromHeader(second.getHeaders().getFirst("Authorization")).getSigningCerts());
    }

    @Test
    public void basicWithTheDirectoryCredentials() throws Exception {
        // ServiceStandIn compares the decoded password with the user.<name> entry in its
        // service.properties.
        IResponse response = get(Example.executor(adProvider(null)), "/accounts");

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.getBody().toString().contains("\"path\":\"/accounts\""));
    }

    @Test
    public void wrongSharedKeyOrPasswordIsRefused() throws Exception {
        PropFileCredentialsProvider provider = propFileProvider();
        // Keeps the key id but swaps the secret, so ServiceStandIn finds a key for the id,
        // recomputes a different Digest header and answers 401.
        provider.setApiKey(new SharedSecretApiKey(provider.getApiKey().getId(), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        RestException refused = assertThrows(RestException.class, () -> get(Example.executor(provider), "/accounts"));
        // A Digest refusal arrives as a RestException carrying 401, whereas the Basic refusal
        // below is expected as an ordinary 401 response with no exception.
        assertEquals(401, refused.getHttpStatus());

        assertEquals(401, get(Example.executor(adProvider("wrong")), "/accounts").getHttpStatus());
    }

    @Test
    public void serverCertificateWithAnotherDnOrCaIsRejected() throws Exception {
        // The signature and chain are genuine, but the expected subject DN differs from the server
        // certificate's, and the test expects the answer to be refused.
        AsymCredentialsProvider otherDn = asymBuilder().setServerCertDN("CN=elsewhere, O=Calnovia Test").build();
        assertThrows(RestException.class, () -> get(Example.executor(otherDn), "/accounts"));

        String clientCert = new String(resource("client.crt").readAllBytes(), StandardCharsets.UTF_8);
        // Uses the client's own certificate as the CA, which did not issue the server chain, so
        // verifying the answer is expected to fail.
        AsymCredentialsProvider otherCa = asymBuilder().setServerCACert(CertsUtil.certsFromString(clientCert).get(0)).build();
        assertThrows(RestException.class, () -> get(Example.executor(otherCa), "/accounts"));
    }

    @Test
    public void redirectsAreFollowedAndSignedAgain() throws Exception {
        IResponse response = get(Example.executor(propFileProvider()), "/moved?page=3");

        assertEquals(200, response.getHttpStatus());
        assertEquals("{\"method\":\"GET\",\"path\":\"/accounts\",\"query\":{\"page\":\"3\"},\"body\":null}", response.getBody().toString());
    }

    /**
     * The timeout turns an endless redirect loop into a test failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void redirectLoopEndsWithAnError() throws Exception {
        HttpClientRequestExecutor executor = Example.executor(propFileProvider());
        // The strategy maps a retry count to a wait; returning 0 removes every wait between
        // attempts.
        executor.setBackoffStrategy(retries -> 0);

        assertThrows(RestException.class, () -> get(executor, "/loop"));
    }

    @Test
    public void bodyIsSentAgainToAProxyThatAsksForCredentials() throws Exception {
        PropFileCredentialsProvider provider = propFileProvider();
        HttpClientRequestExecutor executor = new HttpClientRequestExecutor.HttpClientRequestExecutorBuilder()
                .setApiKey(provider.getApiKey())
                .setResponseApiKey(provider.getResponseApiKey())
                .setProxy(new Proxy("localhost", server.getLocalPort(), "proxy-user", "proxy-secret"))
                .build();
        String json = "{\"owner\":\"proxied\"}";

        // json.length() matches the byte count here only because this body is ASCII.
        IResponse response = executor.executeRequest(HttpRequests.method(HttpMethod.POST).url(baseUrl + "/accounts")
                .body(new StringInputStream(json), json.length()).build());

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.getBody().toString().contains("\"body\":\"{\\\"owner\\\":\\\"proxied\\\"}\""));
    }

    @Test
    public void originAndCustomHeadersAreSentAndSigned() throws Exception {
        // AuthSettings fields are static and seen by every test in the JVM, so the finally block
        // restores null whether or not the request succeeds.
        AuthSettings.IDX_ORIGIN_HEADER = "Idx-Origin";
        AuthSettings.CUSTOM_HEADERS = Map.of("Tenant", "north");
        try {
            assertEquals(200, get(Example.executor(propFileProvider()), "/noted?page=4").getHttpStatus());
        } finally {
            AuthSettings.IDX_ORIGIN_HEADER = null;
            AuthSettings.CUSTOM_HEADERS = null;
        }

        // The origin header carries the resource URL without its query, so page=4 does not appear.
        assertEquals(baseUrl + "/noted", notedHeaders.get("Idx-Origin"));
        assertEquals("north", notedHeaders.get("Tenant"));
        // The Authorization header lists the signed header names in lowercase, separated by ';',
        // so this shows that both added headers are covered by the signature.
        assertTrue(notedHeaders.get("Authorization").contains("idx-origin;tenant"));
    }

    @Test
    public void droppedRequestIsRetried() throws Exception {
        IResponse response = get(Example.executor(propFileProvider()), "/flaky");

        assertEquals(200, response.getHttpStatus());
        // Four dropped calls plus the one that is answered.
        assertEquals(5, flakyCalls.get());
    }
}

/*
 * Stand-in for the REST service that this library talks to; the real service is not part of this
 * project. It serves the tests and the example only, on the loopback address.
 *
 * For each request it does the service's part of the protocol with the library's own classes:
 * it checks the Digest, JWS or Basic Authorization header, and on a match answers 200 with a body
 * describing the request, signed the same way for Digest and JWS; anything else gets 401.
 */
package com.calnovia.stub;

import com.calnovia.auth.client.HttpClientRequestExecutor;
import com.calnovia.auth.impl.DigestRequestAuthenticator;
import com.calnovia.auth.impl.DigestResponseAuthenticator;
import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.JWSPayload;
import com.calnovia.auth.impl.JoseRequestAuthenticator;
import com.calnovia.auth.impl.JoseResponseAuthenticator;
import com.calnovia.auth.impl.MediaType;
import com.calnovia.auth.impl.keys.PrivateApiKey;
import com.calnovia.auth.impl.keys.SharedSecretApiKey;
import com.calnovia.auth.support.DefaultRequest;
import com.calnovia.auth.support.DefaultResponse;
import com.calnovia.auth.util.Base64;
import com.calnovia.auth.util.CertsUtil;
import com.calnovia.auth.util.StringInputStream;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class ServiceStandIn implements HttpRequestHandler {

    private final Properties settings;
    private final PrivateApiKey serverKey;
    private final String serverCertSerial;
    private final String serverChain;
    private final RSAPublicKey clientKey;

    /**
     * Reads service.properties and the files it names from the classpath.
     */
    public ServiceStandIn() throws Exception {
        settings = new Properties();
        try (InputStream in = resource("service.properties")) {
            settings.load(in);
        }
        char[] password = settings.getProperty("serverKeyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource(settings.getProperty("serverKeyStore"))) {
            keyStore.load(in, password);
        }
        String alias = keyStore.aliases().nextElement();
        serverKey = new PrivateApiKey("service", keyStore.getKey(alias, password));
        serverCertSerial = ((X509Certificate) keyStore.getCertificate(alias)).getSerialNumber().toString();
        serverChain = text(settings.getProperty("serverChain"));
        clientKey = (RSAPublicKey) CertsUtil.certsFromString(text(settings.getProperty("clientCert"))).get(0).getPublicKey();
    }

    /**
     * Starts a server on the loopback address (port 0 takes a free one) that gives each path in
     * handlers to its handler and every other path to the stand-in.
     */
    public static HttpServer start(int port, Map<String, HttpRequestHandler> handlers) throws Exception {
        ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port);
        handlers.forEach(bootstrap::registerHandler);
        bootstrap.registerHandler("*", new ServiceStandIn());
        HttpServer server = bootstrap.create();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Collections.emptyMap());
        System.out.println("Service stand-in listening on http://localhost:" + server.getLocalPort());
        server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        String body = null;
        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8);
        }
        Header authorization = request.getFirstHeader("Authorization");
        DefaultResponse answer = null;
        try {
            String auth = authorization == null ? "" : authorization.getValue();
            if (auth.startsWith("Digest ")) {
                answer = digest(request, body, auth);
            } else if (auth.startsWith("JWS ")) {
                answer = jws(request, body, auth);
            } else if (auth.startsWith("Basic ")) {
                answer = basic(request, body, auth);
            }
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null) {
            response.setStatusCode(401);
            return;
        }
        response.setStatusCode(answer.getHttpStatus());
        answer.getHeaders().forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
        response.setEntity(new ByteArrayEntity(answer.getBody().toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Recomputes the Digest header with the shared key named in digestId, and signs the answer
     * with the same key and nonce.
     */
    private DefaultResponse digest(HttpRequest request, String body, String auth) throws Exception {
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : auth.substring("Digest ".length()).split(", ")) {
            int equals = part.indexOf('=');
            parts.put(part.substring(0, equals), part.substring(equals + 1));
        }
        // keyId/dateStamp/nonce/digest_request
        String[] id = parts.get("digestId").split("/");
        String secret = settings.getProperty("sharedKey." + id[0]);
        if (secret == null) {
            return null;
        }
        SharedSecretApiKey key = new SharedSecretApiKey(id[0], secret);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        Date date = format.parse(request.getFirstHeader("Auth-Date").getValue());
        DefaultRequest signed = rebuild(request, body, parts.get("digestSignedHeaders"));
        if (!new DigestRequestAuthenticator().buildAuthorizationHeader(signed, key, date, id[2]).equals(auth)) {
            return null;
        }
        DefaultResponse answer = answer(request, body);
        new DigestResponseAuthenticator().authenticate(answer, key, new Date(), id[2]);
        return answer;
    }

    /**
     * Verifies the JWS with the client's certificate and its hash against the request, and signs
     * the answer with the server's key, embedding the chain unless the client already holds it.
     */
    private DefaultResponse jws(HttpRequest request, String body, String auth) throws Exception {
        JoseResponseAuthenticator signer = new JoseResponseAuthenticator();
        if (!signer.getJWSObjectFromHeader(auth).verify(new RSASSAVerifier(clientKey))) {
            return null;
        }
        JWSPayload payload = signer.getJWSPayloadFromHeader(auth);
        DefaultRequest signed = rebuild(request, body, payload.getSignedHeadersString());
        if (!new JoseRequestAuthenticator().buildCanonicalRequestHashHex(signed).equals(payload.getCanonicalRequestHashHex())) {
            return null;
        }
        Header serial = request.getFirstHeader(HttpClientRequestExecutor.CurrentServerCertSerialHeaderName);
        if (serial == null || !serial.getValue().equals(serverCertSerial)) {
            signer.setSigningCerts(serverChain);
        }
        DefaultResponse answer = answer(request, body);
        signer.authenticate(answer, serverKey, new Date(), payload.getNonce());
        return answer;
    }

    private DefaultResponse basic(HttpRequest request, String body, String auth) throws Exception {
        String[] userPassword = new String(Base64.decodeBase64(auth.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
        if (userPassword.length != 2 || !userPassword[1].equals(settings.getProperty("user." + userPassword[0]))) {
            return null;
        }
        return answer(request, body);
    }

    /**
     * The request as the client signed it: only the headers in the signed list, with its body.
     */
    private static DefaultRequest rebuild(HttpRequest request, String body, String signedHeaders) {
        List<String> names = Arrays.asList(signedHeaders.split(";"));
        HttpHeaders headers = new HttpHeaders();
        for (Header header : request.getAllHeaders()) {
            if (names.contains(header.getName().toLowerCase())) {
                headers.add(header.getName(), header.getValue());
            }
        }
        Header contentLength = request.getFirstHeader("Content-Length");
        return new DefaultRequest(HttpMethod.valueOf(request.getRequestLine().getMethod()), url(request), null, headers,
                body == null ? null : new StringInputStream(body), contentLength == null ? -1 : Long.parseLong(contentLength.getValue()));
    }

    /**
     * A JSON description of the request: its method, path, query and body. An answer to HEAD has
     * no body, so it is signed with none.
     */
    private static DefaultResponse answer(HttpRequest request, String body) throws Exception {
        DefaultRequest seen = new DefaultRequest(HttpMethod.valueOf(request.getRequestLine().getMethod()), url(request), null, null, null, -1);
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", seen.getMethod().toString());
        echo.put("path", seen.getResourceUrl().getPath());
        echo.put("query", seen.getQueryString());
        echo.put("body", body);
        String json = seen.getMethod() == HttpMethod.HEAD ? "" : new ObjectMapper().writeValueAsString(echo);
        DefaultResponse answer = new DefaultResponse(200, MediaType.parseMediaType("application/json"), new StringInputStream(json), json.getBytes(StandardCharsets.UTF_8).length);
        answer.getHeaders().set("Content-Type", "application/json");
        return answer;
    }

    private static String url(HttpRequest request) {
        return "http://" + request.getFirstHeader("Host").getValue() + request.getRequestLine().getUri();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        return in;
    }

    private static String text(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Sends IRequest objects through a pooled Apache HttpClient, signing each attempt with the
 * configured API key and optionally checking the server's reply against a response key. Setup
 * happens in two steps that must run in order. startFactories first picks the request
 * authenticator, response authenticator and verifier for one AuthenticationScheme, then
 * initHttpClient builds the client from the pool size and timeout fields. executeRequest then
 * loops over attempts: it restores the original query and headers before a retry, authenticates
 * with a fresh nonce, sends, follows redirects itself, and backs off before retrying network or
 * throttling failures. A final response is copied into an IResponse, and the HttpClient stream is
 * closed at the end of every pass.
 */
package com.calnovia.auth.client;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.def.IRequestAuthenticator;
import com.calnovia.auth.def.IRequestAuthenticatorFactory;
import com.calnovia.auth.def.IRequestExecutor;
import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.def.IResponseAuthenticator;
import com.calnovia.auth.def.IResponseAuthenticatorFactory;
import com.calnovia.auth.def.IResponseVerifier;
import com.calnovia.auth.def.IResponseVerifierFactory;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.impl.AuthSettings;
import com.calnovia.auth.impl.AuthenticationScheme;
import com.calnovia.auth.impl.DefaultRequestAuthenticatorFactory;
import com.calnovia.auth.impl.DefaultResponseAuthenticatorFactory;
import com.calnovia.auth.impl.DefaultResponseVerifierFactory;
import com.calnovia.auth.impl.DigestResponseAuthenticator;
import com.calnovia.auth.impl.HttpHeaders;
import com.calnovia.auth.impl.JoseRequestAuthenticator;
import com.calnovia.auth.impl.MediaType;
import com.calnovia.auth.impl.Proxy;
import com.calnovia.auth.impl.QueryString;
import com.calnovia.auth.impl.keys.ADCredentialsKey;
import com.calnovia.auth.impl.keys.PrivateApiKey;
import com.calnovia.auth.impl.keys.PublicApiKey;
import com.calnovia.auth.lang.Assert;
import com.calnovia.auth.support.BackoffStrategy;
import com.calnovia.auth.support.DefaultRequest;
import com.calnovia.auth.support.DefaultResponse;
import com.calnovia.auth.support.DigestVerificationFailedException;
import com.calnovia.auth.support.RestException;
import com.calnovia.auth.util.StringInputStream;
import com.nimbusds.jose.JWSAlgorithm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;

/**
 * An {@link IRequestExecutor} implementation that uses the Apache
 * HttpClient API library for making actual requests.
 */
public class HttpClientRequestExecutor implements IRequestExecutor {

    private static final Log log = LogFactory.getLog(HttpClientRequestExecutor.class);
    /**
     * Milliseconds used for the connect timeout, the pool-lease timeout and the socket read
     * timeout alike; the builder only replaces it with a positive value.
     */
    private int connectionTimeout = 50000;
    /**
     * Upper bound on any backoff pause. At the built-in scale of 300, retry 7 would give 2^7 * 300
     * = 38400 ms and is cut to 20000 ms, while retry 6 (19200 ms) is kept.
     */
    private static final int MAX_BACKOFF_IN_MILLISECONDS = 20 * 1000;
    /**
     * With the value 1, shouldRetry allows a retry after the first send (retries = 1, not above 1)
     * but refuses after the second (2 > 1), so there are at most two sends.
     */
    private static final int DEFAULT_MAX_RETRIES = 1;
    /**
     * Redirects allowed per executeRequest call; the sixth redirect response ends the call with a
     * RestException.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Header that carries the serial number of the server certificate held by a PublicApiKey
     * response key, added to every outgoing attempt.
     */
    public static final String CurrentServerCertSerialHeaderName = "CurrentServerCertSerial";
    /**
     * Read once when the class loads: a missing variable or any value other than "true" (any case)
     * gives false, which turns off request-body buffering and body logging.
     */
    public static final boolean LOGGING_KEY_ENABLED = Boolean.parseBoolean(System.getenv("loggingRequestBodyEnabled"));

    /**
     * Pool limits and the timeout are read only inside initHttpClient, so changing them after the
     * client is built does not affect that client.
     */
    private int maxConnPerRoute = 20;
    private int maxConnTotal = 50;
    private int numRetries = DEFAULT_MAX_RETRIES;

    private final IApiKey apiKey;
    /**
     * Key used to verify responses and to supply the certificate serial header; it may differ from
     * apiKey, which signs requests.
     */
    private final IApiKey serverResponseKey;
    /**
     * Applied only in startFactories, and only when the scheme is JWS and the created
     * authenticator is a JoseRequestAuthenticator.
     */
    private JWSAlgorithm jwsAlgorithm;
    /**
     * The authenticator, response authenticator and verifier are filled by startFactories from the
     * three factory fields below. A factory swapped in afterwards has no effect until
     * startFactories runs again.
     */
    private IRequestAuthenticator requestAuthenticator;
    private IResponseAuthenticator responseAuthenticator;
    private IResponseVerifier responseVerifier;

    private HttpClient httpClient;
    /**
     * When null, pauseExponentially uses its own 2^n formula instead of asking a strategy.
     */
    private BackoffStrategy backoffStrategy;
    /**
     * Used by the single-argument executeRequest to decide whether responses are verified.
     */
    private boolean defaultVerifyResponse = true;
    private HttpClientRequestFactory httpClientRequestFactory = new HttpClientRequestFactory();
    private IRequestAuthenticatorFactory requestAuthenticatorFactory = new DefaultRequestAuthenticatorFactory();
    private IResponseAuthenticatorFactory responseAuthenticatorFactory = new DefaultResponseAuthenticatorFactory();
    private IResponseVerifierFactory responseVerifierFactory = new DefaultResponseVerifierFactory();

    /**
     * Source of the 0–99 ms jitter added to the scale factor when backing off after throttling.
     */
    private final Random random = new Random();

    /**
     * Builder for {@link HttpClientRequestExecutor}.
     */
    public static class HttpClientRequestExecutorBuilder {
        /**
         * A null factory or key, or a zero count or timeout, means build() leaves the executor's
         * own default in place.
         */
        private IRequestAuthenticatorFactory requestAuthenticatorFactory = null;
        private IResponseAuthenticatorFactory responseAuthenticatorFactory = null;
        private IResponseVerifierFactory responseVerifierFactory = null;
        private IApiKey apiKey = null;
        private IApiKey responseApiKey = null;
        private Proxy proxy = null;
        private AuthenticationScheme authenticationScheme = null;
        private SSLConnectionSocketFactory sslsf = null;
        private JWSAlgorithm jwsAlgorithm = null;
        /**
         * Defaults to true, matching the public four-argument constructor, so cookies are ignored
         * unless the caller opts in.
         */
        private boolean ignoreCookies = true;
        private int maxConnPerRoute = 0;
        private int maxConnTotal = 0;
        private int connectionTimeout = 0;

        public HttpClientRequestExecutorBuilder setRequestAuthenticatorFactory(
                IRequestAuthenticatorFactory requestAuthenticatorFactory) {
            this.requestAuthenticatorFactory = requestAuthenticatorFactory;
            return this;
        }

        public HttpClientRequestExecutorBuilder setIgnoreCookies(boolean ignoreCookies) {
            this.ignoreCookies = ignoreCookies;
            return this;
        }

        public HttpClientRequestExecutorBuilder setResponseAuthenticatorFactory(
                IResponseAuthenticatorFactory responseAuthenticatorFactory) {
            this.responseAuthenticatorFactory = responseAuthenticatorFactory;
            return this;
        }

        public HttpClientRequestExecutorBuilder setResponseVerifierFactory(
                IResponseVerifierFactory responseVerifierFactory) {
            this.responseVerifierFactory = responseVerifierFactory;
            return this;
        }

        public HttpClientRequestExecutorBuilder setMaxConnPerRoute(int maxConnPerRoute) {
            this.maxConnPerRoute = maxConnPerRoute;
            return this;
        }

        public HttpClientRequestExecutorBuilder setMaxConnTotal(int maxConnTotal) {
            this.maxConnTotal = maxConnTotal;
            return this;
        }

        public HttpClientRequestExecutorBuilder setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }
        
        public JWSAlgorithm getJWSAlgorithm() {
            return jwsAlgorithm;
        }

        public HttpClientRequestExecutorBuilder setJWSAlgorithm(JWSAlgorithm jwsAlgorithm) {
            this.jwsAlgorithm = jwsAlgorithm;
            return this;
        }

        public HttpClientRequestExecutorBuilder setApiKey(IApiKey apiKey) {
            this.apiKey = apiKey;
            // Derives the scheme from the key's runtime type. The checks run in this order, so a
            // key that is both a PrivateApiKey and an ITokenKey gets JWS. Any other type,
            // including null, clears the scheme.
            if (apiKey instanceof ADCredentialsKey) {
                this.authenticationScheme = AuthenticationScheme.BASIC;
            } else if (apiKey instanceof PrivateApiKey) {
                this.authenticationScheme = AuthenticationScheme.JWS;
            } else if (apiKey instanceof ITokenKey) {
                this.authenticationScheme = AuthenticationScheme.DIGEST;
            } else {
                this.authenticationScheme = null;
            }
            return this;
        }

        public HttpClientRequestExecutorBuilder setResponseApiKey(IApiKey responseApiKey) {
            this.responseApiKey = responseApiKey;
            return this;
        }

        public HttpClientRequestExecutorBuilder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * Overrides the scheme derived by setApiKey. Whichever of the two setters is called last
         * decides the scheme used by build().
         */
        public HttpClientRequestExecutorBuilder setAuthenticationScheme(
                AuthenticationScheme authenticationScheme) {
            this.authenticationScheme = authenticationScheme;
            return this;
        }

        public HttpClientRequestExecutorBuilder setSSLConnectionSocketFactory(SSLConnectionSocketFactory sslsf) {
            this.sslsf = sslsf;
            return this;
        }

        /**
         * Setters run first because startFactories needs the chosen factories and JWS algorithm,
         * and initHttpClient needs the pool limits and timeout. Reordering these steps would build
         * with defaults instead.
         */
        public HttpClientRequestExecutor build() {
            HttpClientRequestExecutor httpClientRequestExecutor = new HttpClientRequestExecutor(apiKey,
                    responseApiKey);

            if (requestAuthenticatorFactory != null) {
                httpClientRequestExecutor.setRequestAuthenticatorFactory(requestAuthenticatorFactory);
            }
            if (responseAuthenticatorFactory != null) {
                httpClientRequestExecutor.setResponseAuthenticatorFactory(responseAuthenticatorFactory);
            }
            if (responseVerifierFactory != null) {
                httpClientRequestExecutor.setResponseVerifierFactory(responseVerifierFactory);
            }
            if (maxConnPerRoute > 0) {
                httpClientRequestExecutor.setMaxConnPerRoute(maxConnPerRoute);
            }
            if (maxConnTotal > 0) {
                httpClientRequestExecutor.setMaxConnTotal(maxConnTotal);
            }
            if (connectionTimeout > 0) {
                httpClientRequestExecutor.setConnectionTimeout(connectionTimeout);
            }
            if (jwsAlgorithm != null) {
                httpClientRequestExecutor.setJWSAlgorithm(jwsAlgorithm);
            }
            // The scheme may be null here when no key or scheme was given; what the factories
            // return for null is up to them.
            httpClientRequestExecutor.startFactories(authenticationScheme);
            httpClientRequestExecutor.initHttpClient(proxy, sslsf, ignoreCookies);
            return httpClientRequestExecutor;
        }
    }

    /**
     * Constructor for HttpClientRequestExecutor
     * 
     * @param apiKey            api key
     * @param responseApiKey    response verification key
     */
    protected HttpClientRequestExecutor(IApiKey apiKey, IApiKey responseApiKey) {
        // No null check on apiKey here, unlike the public constructors. A null responseApiKey
        // falls back to apiKey, so verification then uses the signing key.
        this.apiKey = apiKey;
        if (responseApiKey == null) {
            this.serverResponseKey = apiKey;
        } else {
            this.serverResponseKey = responseApiKey;
        }
    }

    /**
     * Start the factories for generating token or jwt
     * 
     * @param authenticationScheme JWS, BASIC or DIGEST
     */
    protected void startFactories(AuthenticationScheme authenticationScheme) {
        // Called once per executor, from the builder or a constructor. The three objects created
        // here serve every later request.
        this.requestAuthenticator = this.requestAuthenticatorFactory.create(authenticationScheme);
        // The algorithm is pushed only for JWS with an algorithm set. The instanceof check keeps a
        // custom factory that returns some other authenticator type from failing the cast.
        if (authenticationScheme == AuthenticationScheme.JWS && getJWSAlgorithm() != null
                && getRequestAuthenticator() instanceof JoseRequestAuthenticator) {
            JoseRequestAuthenticator authenticator = (JoseRequestAuthenticator) getRequestAuthenticator();
            authenticator.setCurrentAlgorithm(getJWSAlgorithm());
        }
        this.responseAuthenticator = this.responseAuthenticatorFactory.create(authenticationScheme);
        this.responseVerifier = this.responseVerifierFactory.create(authenticationScheme);
    }

    /**
     * Field initializers have already run, so the default factories, pool of 20/50 and 50000 ms
     * timeout are used, and jwsAlgorithm is still null at this point.
     */
    public HttpClientRequestExecutor(IApiKey apiKey, Proxy proxy,
            AuthenticationScheme authenticationScheme, SSLConnectionSocketFactory sslsf, boolean ignoreCookies) {
        Assert.notNull(apiKey, "apiKey argument is required.");
        this.apiKey = apiKey;
        this.serverResponseKey = apiKey;
        startFactories(authenticationScheme);
        initHttpClient(proxy, sslsf, ignoreCookies);
    }

    public HttpClientRequestExecutor(IApiKey apiKey, Proxy proxy,
            AuthenticationScheme authenticationScheme, SSLConnectionSocketFactory sslsf) {
        Assert.notNull(apiKey, "apiKey argument is required.");
        this.apiKey = apiKey;
        this.serverResponseKey = apiKey;
        startFactories(authenticationScheme);
        // Same as the five-argument constructor with cookies always ignored.
        initHttpClient(proxy, sslsf, true);
    }

    public HttpClientRequestExecutor(IApiKey apiKey, IApiKey serverResponseKey, Proxy proxy,
            AuthenticationScheme authenticationScheme, SSLConnectionSocketFactory sslsf, boolean ignoreCookies) {
        Assert.notNull(apiKey, "apiKey argument is required.");
        this.apiKey = apiKey;
        // Unlike the protected constructor, a null serverResponseKey is stored as is rather than
        // replaced by apiKey.
        this.serverResponseKey = serverResponseKey;
        startFactories(authenticationScheme);
        initHttpClient(proxy, sslsf, ignoreCookies);
    }

    protected void initHttpClient(Proxy proxy, SSLConnectionSocketFactory sslsf, boolean ignoreCookies) {

        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        // One value governs all three waits; with the default, a stalled read fails after 50000 ms
        // of silence.
        requestBuilder = requestBuilder.setConnectTimeout(connectionTimeout)
        .setConnectionRequestTimeout(connectionTimeout)
        .setSocketTimeout(connectionTimeout);

        if (ignoreCookies) {
            requestBuilder = requestBuilder.setCookieSpec(CookieSpecs.IGNORE_COOKIES);
        }

        // Redirects are turned off both here and on the builder, so 3xx responses reach
        // executeRequest, which follows them itself with a fresh signature.
        requestBuilder = requestBuilder.setRedirectsEnabled(false);
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
        ConnectionConfig.Builder connBuilder = ConnectionConfig.custom();
        connBuilder.setCharset(Charset.forName("UTF-8"));

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .disableRedirectHandling();

        // When null, HttpClientBuilder keeps its own default TLS socket factory.
        if(sslsf != null) {
            httpClientBuilder.setSSLSocketFactory(sslsf);
        }

        httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute)
                .setMaxConnTotal(maxConnTotal);

        // Every route goes through the proxy host and port. Credentials, when required, are scoped
        // to that same host and port only.
        if (proxy != null) {
            // Set the proxy host
            HttpHost aProxy = new HttpHost(proxy.getHost(), proxy.getPort());
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(aProxy);
            httpClientBuilder.setRoutePlanner(routePlanner);
            if(proxy.isAuthenticationRequired()){
                CredentialsProvider credentialProvider = new BasicCredentialsProvider();
                credentialProvider.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
                httpClientBuilder.setDefaultCredentialsProvider(credentialProvider);
            }
        }
        httpClientBuilder.setDefaultRequestConfig(requestBuilder.build());
        // Replaces any earlier client without closing it.
        setHttpClient(httpClientBuilder.build());
    }

    public int getNumRetries() {
        return this.numRetries;
    }

    /**
     * Counts retries, not sends. A value of 0 or less gives a single send, because shouldRetry is
     * first called with retries = 1.
     */
    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
    }

    public BackoffStrategy getBackoffStrategy() {
        return backoffStrategy;
    }

    /**
     * Sets the exponential backoff strategy for controlling the pause time before
     * each retry.
     */
    public void setBackoffStrategy(BackoffStrategy backoffStrategy) {
        this.backoffStrategy = backoffStrategy;
    }

    /**
     * <p>
     * Executes the request against the CalnoVia REST API using a default {@link org.apache.http.client.HttpClient}.
     * </p>
     *
     * @param request
     *            the original request to execute.
     * @return the response from the remote server.
     * @throws RestException
     *             if any problems were encountered executing the request.
     */
    @Override
    public IResponse executeRequest(IRequest request) throws RestException, UnsupportedEncodingException {
        return executeRequest(request, defaultVerifyResponse);
    }

    /**
     * @param request - the request to execute.
     * @param verifyResponse - to verify response from server.
     * @return the response from the remote server.
     * @throws RestException if any problems were encountered executing the request.
     */
    public IResponse executeRequest(IRequest request, boolean verifyResponse)
            throws RestException, UnsupportedEncodingException {
        // Throws before anything is sent if request is null. The request object itself is
        // modified: its body, headers and query are rewritten as the loop runs.
        Assert.notNull(request, "Request argument cannot be null.");
        // Buffer the body so it can be read again for logging on a server error.
        MultiReadHttpServletRequest multiReq = null; 
        // Only bodies are buffered, and only when the environment flag is on. The request's body
        // is swapped for the buffered stream and its length.
        if (LOGGING_KEY_ENABLED && request.getBody() != null) {
            multiReq = new MultiReadHttpServletRequest(request);
            request.setBody(multiReq.getInputStream(), multiReq.getLength());
        }
        // retryCount counts sends made so far; redirectCount counts followed redirects. exception
        // carries the last RestException into the next backoff, so throttling can lengthen the
        // pause.
        int retryCount = 0;
        int redirectCount = 0;
        URI redirectUri = null;
        HttpEntity entity = null;
        RestException exception = null;
        // Copies of the query and headers taken before any authentication, so every retry can
        // start from the unsigned state.
        QueryString originalQuery = new QueryString();
        originalQuery.putAll(request.getQueryString());
        HttpHeaders originalHeaders = new HttpHeaders();
        originalHeaders.putAll(request.getHeaders());

        while (true) {
            // After a redirect, a new request is built for the Location URI with the same method,
            // body and Content-Length.
            if (redirectUri != null) {
               request = new DefaultRequest(request.getMethod(), redirectUri.toString(), null, null, request.getBody(), request.getHeaders().getContentLength()); 
            }
            // Because retryCount rises on every pass, this restore and the pause below also run on
            // the pass after a redirect, not only after a failure.
            if(retryCount > 0) {
                request.setQueryString(originalQuery);
                request.setHeaders(originalHeaders);
            }
            // A new nonce on each pass. The same value goes to the authenticator and later to the
            // verifier, which ties a response to the attempt that produced it.
            String nonce = UUID.randomUUID().toString();
            // A null apiKey, possible only through the protected constructor or builder, sends the
            // request unsigned.
            if (apiKey != null) {
                getRequestAuthenticator().authenticate(request, apiKey, nonce);
            }
            // Applies only when the response key is a PublicApiKey with a certificate, adding the
            // certificate's serial number as a decimal string.
            if(serverResponseKey instanceof PublicApiKey) {
                X509Certificate serverCert = ((PublicApiKey)serverResponseKey).getCert();
                if(serverCert != null) {
                    String currentServerCertSerial = serverCert.getSerialNumber().toString();
                    request.getHeaders().add(CurrentServerCertSerialHeaderName, currentServerCertSerial);
                }
            }
            // The entity from the previous pass is handed back to the factory, and the new
            // request's entity is kept for the next retry.
            HttpRequestBase httpRequest = this.httpClientRequestFactory.createHttpClientRequest(request, entity);
            if (httpRequest instanceof HttpEntityEnclosingRequest) {
                entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
            }
            HttpResponse httpResponse = null;
            int currentStatus = 0;
            try {
                // On a retry, the pause comes first. Then the kept entity's stream is rewound if
                // it supports mark/reset, so the body is resent from its start.
                if (retryCount > 0) {
                    // pause before next retry and exponentially increase the time
                    pauseExponentially(retryCount, exception);
                    if (entity != null) {
                        InputStream content = entity.getContent();
                        if (content.markSupported()) {
                            content.reset();
                        }
                    }
                }
                exception = null;
                // Incremented before sending, so shouldRetry sees 1 after the first send, 2 after
                // the second, and so on.
                retryCount++;
                // Send the request to the server
                httpResponse = this.httpClient.execute(httpRequest);
                // The redirect branch does not return, so the loop starts over with the new
                // target.
                if (isRedirect(httpResponse)) {
                    if (++redirectCount > MAX_REDIRECTS) {
                        throw new RestException("Maximum redirects (" + MAX_REDIRECTS + ") exceeded", null, httpResponse.getStatusLine().getStatusCode());
                    }
                    Header[] locationHeaders = httpResponse.getHeaders("Location");
                    // isRedirect has already ensured at least one Location header, and the first
                    // one is used. URI.create throws IllegalArgumentException on a malformed
                    // value, and no catch below handles that exception.
                    String location = locationHeaders[0].getValue();
                    log.debug("Redirecting to: " + location);
                    redirectUri = URI.create(location);
                    httpRequest.setURI(redirectUri);
                } else {
                    // Translate to SDK response
                    IResponse sdkResponse = toSdkResponse(httpResponse);
                    currentStatus = sdkResponse.getHttpStatus();
                    // Status 300 and above triggers a dump of the request and response, but only
                    // when debug logging is on.
                    if (currentStatus >= 300 && log.isDebugEnabled()) {
                        log.debug("============== REQUEST WAS =============");
                        log.debug(request.getResourceUrl());
                        for(String header : request.getHeaders().keySet()) {
                            // The Authorization header value is masked; every other header is
                            // logged as it stands.
                            if (AuthSettings.AUTHORIZATION_HEADER.equalsIgnoreCase(header)) {
                                log.debug(header + " ****");
                            } else {
                                log.debug(header + " " + request.getHeaders().get(header));
                            }
                        }
                        log.debug(request.getQueryString());
                        // The request body is logged only for a 500, with the environment flag on
                        // and a buffered body available. A failure while reading it is logged as a
                        // warning and does not stop the call.
                        if (LOGGING_KEY_ENABLED && currentStatus == HttpStatus.SC_INTERNAL_SERVER_ERROR && multiReq != null) {
                            try (BufferedReader r = new BufferedReader(new InputStreamReader(multiReq.getInputStream()))) {
                                log.debug(r.lines().collect(Collectors.joining("\n")));
                            } catch (Exception e) {
                                log.warn("Unable to log data from request body: " + e.getMessage());
                            }
                        }
                        log.debug("============== RESPONSE WAS =============");
                        log.debug(currentStatus);
                        for(String header : sdkResponse.getHeaders().keySet()) {
                            log.debug(header + " " + sdkResponse.getHeaders().get(header));
                        }
                        log.debug(DigestResponseAuthenticator.getResponsePayload(sdkResponse));
                    }
                    // Verification needs both the flag and a verifier from the factory. It checks
                    // the response with the response authenticator, the server response key and
                    // this pass's nonce, and what it throws is handled by the catches below.
                    if (verifyResponse && this.responseVerifier != null) {
                        this.responseVerifier.verify(sdkResponse, this.responseAuthenticator, this.serverResponseKey,
                                nonce);
                    }
                    return sdkResponse;
                }
            } catch (IOException ioe) {
                log.warn("Unable to execute HTTP request: " + ioe.getMessage());
                if (!shouldRetry(httpRequest, ioe, retryCount)) {
                    throw new RestException(ioe.getMessage(), ioe, currentStatus);
                }
            } catch (DigestVerificationFailedException dvfe) {
                log.warn("Unable to execute HTTP request: " + dvfe.getMessage());
                String msg = "A cause of type DigestVerificationFailedException signifies the IDX "
                + "services were either not reached or the response was tampered with.";
                throw new RestException(msg, dvfe, currentStatus);
            } catch (RestException re) {
                log.warn("Unable to execute HTTP request: " + re.getMessage());
                exception = re;
                if (!shouldRetry(httpRequest, re, retryCount)) {
                    throw re;
                }
            } finally {
                // Closes the raw response stream on every pass, whether it returned, redirected or
                // failed. Errors from closing are swallowed so they cannot hide the real result.
                try {
                    if(httpResponse != null) {
                        httpResponse.getEntity().getContent().close();
                    }
                } catch(Throwable t) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text. The \A delimiter matches only at the start of input,
     * so next() returns everything; an empty stream makes next() throw NoSuchElementException, and
     * null is returned instead.
     */
    public static String toString(InputStream is) throws IOException {
        if(is == null) {
            return null;
        }
        try {
            Scanner s = new Scanner(is,"UTF-8").useDelimiter("\\A");
            return s.next();
        } catch(NoSuchElementException e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to parse SDK response", e);
            }
            return null;
        }
    }

    /* A redirect is a 301, 302 or 307 status with a Location header. */
    private boolean isRedirect(HttpResponse response) {
        // Only 301, 302 and 307 count, and only with a Location header; 303, 308, or a redirect
        // status with no Location are returned to the caller as ordinary responses.
        int status = response.getStatusLine().getStatusCode();
        return (status == HttpStatus.SC_MOVED_PERMANENTLY
                || status == HttpStatus.SC_MOVED_TEMPORARILY
                || status == HttpStatus.SC_TEMPORARY_REDIRECT) &&
                response.getHeaders("Location") != null &&
                response.getHeaders("Location").length > 0;
    }

    /**
     * Pause for a back-off period before retrying the request.
     */
    private void pauseExponentially(int retries, RestException previousException) {
        // Without a strategy, the delay is 2^retries * 300 ms, so retry 1 waits 600 ms and retry 2
        // waits 1200 ms.
        long delay;
        if (backoffStrategy != null) {
            delay = backoffStrategy.getDelayMillis(retries);
        } else {
            long scaleFactor = 300;
            if (previousException != null && isThrottlingException(previousException)) {
                // After an "HTTP 429" failure, the scale becomes 500–599, so retry 1 waits between
                // 1000 and 1198 ms.
                scaleFactor = 500 + random.nextInt(100);
            }
            delay = (long) (Math.pow(2, retries) * scaleFactor);
        }

        // The cap also applies to delays returned by a custom BackoffStrategy.
        delay = Math.min(delay, MAX_BACKOFF_IN_MILLISECONDS);
        if (log.isDebugEnabled()) {
            log.debug("Retryable condition detected, will retry in " + delay + "ms, attempt number: " + retries);
        }
        // An interrupt ends the wait early, keeps the thread's interrupt flag set, and surfaces as
        // a RestException.
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restore interrupted state
            Thread.currentThread().interrupt();
            throw new RestException(e.getMessage(), e);
        }
    }

    /**
     * Determine whether the client should retry the request to IDX, given the exception
     * it threw while executing the method.
     */
    private boolean shouldRetry(HttpRequestBase method, Throwable t, int retries) {
        // Stops once the send count exceeds numRetries, and refuses any request whose entity
        // cannot be resent. It retries only on no-response or socket errors, or on a RestException
        // that looks like throttling; anything else returns false.
        if (retries > this.numRetries) {
            return false;
        }
        if (method instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) method).getEntity();
            // A non-repeatable entity may already be consumed, so sending it again could transmit
            // a partial body.
            if (entity != null && !entity.isRepeatable())
                return false;
        }
        // SocketTimeoutException is listed on its own because it is not a SocketException
        // subclass.
        if (t instanceof NoHttpResponseException || t instanceof SocketException || t instanceof SocketTimeoutException) {
            if (log.isDebugEnabled()) {
                log.debug("Retrying on " + t.getClass().getName() + ": " + t.getMessage());
            }
            return true;
        }

        if (t instanceof RestException) {
            RestException re = (RestException) t;
            if (isThrottlingException(re)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throttling is recognised purely by the text "HTTP 429" in the message; a null message never
     * counts.
     */
    private boolean isThrottlingException(RestException re) {
        String msg = re.getMessage();
        return msg != null && msg.contains("HTTP 429");
    }
    
    /**
     * converts the response to an SDK response.
     * @param httpResponse - the HTTP response to translate.
     * @return the SDK response.
     * @throws IOException if it cannot convert to SDK.
     */
    public static IResponse toSdkResponse(HttpResponse httpResponse) throws IOException {
        // Process the HTTP response
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // The content type is taken from the copied headers. When there is no entity, the body is
        // null and the length is -1.
        HttpHeaders headers = getHeaders(httpResponse);
        MediaType mediaType = headers.getContentType();
        HttpEntity entity = httpResponse.getEntity();
        InputStream body = entity != null ? entity.getContent() : null;
        long contentLength = entity != null ? entity.getContentLength() : -1;
        // The body is read fully into a string-backed stream so it stays readable after
        // executeRequest closes the HttpClient stream. For an empty body, toString returns null
        // and the original stream is kept.
        if (body != null) {
            String stringBody = toString(body);
            if (stringBody != null) {
                body = new StringInputStream(stringBody);
            }
        }
        IResponse result = new DefaultResponse(httpStatus, mediaType, body, contentLength);
        result.setHeaders(headers);
        return result;
    }

    /**
     * Get Headers from an HttpResponse
     * @param response - from which to extract headers
     * @return the headers.
     */
    public static HttpHeaders getHeaders(HttpResponse response) {
        // Copies each name/value pair in arrival order through HttpHeaders.add, and returns empty
        // headers when the response has none.
        HttpHeaders headers = new HttpHeaders();
        Header[] httpHeaders = response.getAllHeaders();
        if (httpHeaders != null) {
            for (Header httpHeader : httpHeaders) {
                headers.add(httpHeader.getName(), httpHeader.getValue());
            }
        }
        return headers;
    }

    public IApiKey getApiKey() {
        return apiKey;
    }

    public int getMaxConnPerRoute() {
        return maxConnPerRoute;
    }

    /**
     * Protected setters: used by the builder before initHttpClient runs. A call later changes only
     * the getter value, not the client already built.
     */
    protected void setMaxConnPerRoute(int maxConnPerRoute) {
        this.maxConnPerRoute = maxConnPerRoute;
    }

    public int getMaxConnTotal() {
        return maxConnTotal;
    }

    protected void setMaxConnTotal(int maxConnTotal) {
        this.maxConnTotal = maxConnTotal;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    protected void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public boolean isDefaultVerifyResponse() {
        return defaultVerifyResponse;
    }

    /**
     * Affects only the single-argument executeRequest; the two-argument form always uses its
     * explicit flag.
     */
    public void setDefaultVerifyResponse(boolean defaultVerifyResponse) {
        this.defaultVerifyResponse = defaultVerifyResponse;
    }

    protected HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * initHttpClient stores its result here, and executeRequest sends through whatever client is
     * set at call time.
     */
    protected void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    protected IRequestAuthenticatorFactory getRequestAuthenticatorFactory() {
        return requestAuthenticatorFactory;
    }

    protected void setRequestAuthenticatorFactory(
            IRequestAuthenticatorFactory requestAuthenticatorFactory) {
        this.requestAuthenticatorFactory = requestAuthenticatorFactory;
    }

    protected IResponseAuthenticatorFactory getResponseAuthenticatorFactory() {
        return responseAuthenticatorFactory;
    }

    protected void setResponseAuthenticatorFactory(
            IResponseAuthenticatorFactory responseAuthenticatorFactory) {
        this.responseAuthenticatorFactory = responseAuthenticatorFactory;
    }

    protected IResponseVerifierFactory getResponseVerifierFactory() {
        return responseVerifierFactory;
    }

    protected void setResponseVerifierFactory(IResponseVerifierFactory responseVerifierFactory) {
        this.responseVerifierFactory = responseVerifierFactory;
    }
    
    protected JWSAlgorithm getJWSAlgorithm() {
        return jwsAlgorithm;
    }

    protected void setJWSAlgorithm(JWSAlgorithm jwsAlgorithm) {
        this.jwsAlgorithm = jwsAlgorithm;
    }

    /**
     * Null until startFactories has run, or if the factory returned null for the scheme.
     */
    public IRequestAuthenticator getRequestAuthenticator() {
        return requestAuthenticator;
    }
}

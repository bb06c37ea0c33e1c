/*
 * Signs an outgoing request and stores the result in its Authorization header. The public
 * authenticate overloads pick or accept a nonce and stamp the current time. They then add the
 * Auth-Date, Content-Type, origin and configured custom headers before building the header, so
 * each added header is among those signed. Building the header reduces the request to canonical
 * text (method, path, decoded query, sorted headers, signed-header list, payload hash) and hashes
 * it. It then signs the timestamp, an id and that hash with a key chained from the API key, day
 * stamp, nonce and the literal digest_request.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.def.IRequestAuthenticator;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.support.RequestAuthenticationException;
import com.calnovia.auth.util.StringInputStream;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DigestRequestAuthenticator extends DigestAuthenticator implements IRequestAuthenticator {

    private static final Log log = LogFactory.getLog(DigestRequestAuthenticator.class);

    public DigestRequestAuthenticator() {
    }


    /**
     * Only an ITokenKey is accepted, because the key chain calls applySignature on it; any other
     * key raises IllegalArgumentException. A random UUID is the nonce, and its 36-character text
     * is exactly the longest nonce the four-argument overload allows.
     */
    @Override
    public void authenticate(IRequest request, IApiKey apiKey) throws RequestAuthenticationException, UnsupportedEncodingException {

        Date date = new Date();
        String nonce = UUID.randomUUID().toString();
        if (apiKey instanceof ITokenKey) {
            authenticate(request, (ITokenKey) apiKey, date, nonce);
        } else {
            throw new IllegalArgumentException("apiKey must be of type ITokenKey");
        }
    }

    /**
     * Same as above but with a caller-chosen nonce, so the caller can keep it for checking the
     * response, whose id is built from the same nonce.
     */
    @Override
    public void authenticate(IRequest request, IApiKey apiKey, String nonce) throws RequestAuthenticationException, UnsupportedEncodingException {

        Date date = new Date();
        if (apiKey instanceof ITokenKey) {
            authenticate(request, (ITokenKey) apiKey, date, nonce);
        } else {
            throw new IllegalArgumentException("apiKey must be of type ITokenKey");
        }
    }


    /**
     * All arguments are checked before the request is touched, so a rejected call leaves its
     * headers unchanged.
     */
    public void authenticate(IRequest request, ITokenKey apiKey, Date date, String nonce) throws UnsupportedEncodingException {
        if (request == null) {
            throw new IllegalArgumentException("The parameter request cannot be null");
        }
        if (apiKey == null) {
            throw new IllegalArgumentException("The parameter apiKey cannot be null");
        }

        if (nonce == null || nonce.isEmpty()) {
            throw new IllegalArgumentException("The parameter nonce cannot be null or empty");
        }

        if (date == null) {
            throw new IllegalArgumentException("The parameter date cannot be null or empty");
        }

        if (nonce.length() > 36) {
            throw new IllegalArgumentException("The parameter nonce cannot be longer than 36 characters");
        }

        // buildAuthorizationHeader formats the same Date with the same UTC pattern, so Auth-Date
        // and the signed timestamp agree.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        String timestamp = simpleDateFormat.format(date);

        // This order matters: both header lists are taken from whatever headers the request holds
        // when signing, so setting headers afterwards would send headers the signature does not
        // describe.
        setCustomHeaders(request, timestamp);
        String authorizationHeader = buildAuthorizationHeader(request, apiKey, date, nonce);
        request.getHeaders().set(AuthSettings.AUTHORIZATION_HEADER, authorizationHeader);
    }

    /**
     * One Date yields a yyyyMMdd day stamp for the id and key chain, and the full timestamp for
     * the string to sign.
     */
    public String buildAuthorizationHeader(IRequest request, ITokenKey apiKey, Date date, String nonce) throws UnsupportedEncodingException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

        String timestamp = simpleDateFormat.format(date);
        String dateStamp = dateFormat.format(date);
        String canonicalRequestHashHex = buildCanonicalRequestHashHex(request);
        String signedHeadersString = getSignedHeadersString(request);
        return buildAuthorizationHeader(canonicalRequestHashHex, signedHeadersString, apiKey, dateStamp, timestamp, nonce);
    }

    /**
     * Headers are written with set, so a second call replaces values instead of adding them, and
     * custom headers applied last override same-named ones set earlier here.
     */
    public void setCustomHeaders(IRequest request, String timeStamp) {
        URI uri = request.getResourceUrl();
        request.getHeaders().set("Auth-Date", timeStamp);

        // Matching ignores case, so an existing 'content-type' keeps its value and no second
        // spelling is added.
        boolean alreadyHasContentTypeSet = false;
        for (String headerName : request.getHeaders().keySet()) {
            if(headerName.equalsIgnoreCase("content-type")) {
                alreadyHasContentTypeSet = true;
                break;
            }
        }
        if (!alreadyHasContentTypeSet) {
            request.getHeaders().set(HttpHeaders.CONTENT_TYPE, "application/json");
        }
        if( AuthSettings.IDX_ORIGIN_HEADER != null && !AuthSettings.IDX_ORIGIN_HEADER.isEmpty() ) {
            request.getHeaders().set(AuthSettings.IDX_ORIGIN_HEADER, uri.toString());
        }
        if (AuthSettings.CUSTOM_HEADERS != null) {
            for (String name : AuthSettings.CUSTOM_HEADERS.keySet()) {
                String value = AuthSettings.CUSTOM_HEADERS.get(name);
                request.getHeaders().set(name, value);
            }
        }
    }

    /**
     * The six parts are joined by newlines and hashed. Because every header line ends in a
     * newline, a blank line follows the headers: GET /a?x=1 with only auth-date:T gives GET, /a,
     * x=1, auth-date:T, an empty line, auth-date, then the payload hash.
     */
    public String buildCanonicalRequestHashHex(IRequest request) {
        URI uri = request.getResourceUrl();

        String method = request.getMethod().toString();
        String canonicalResourcePath = canonicalizeResourcePath(uri.getPath());
        String canonicalQueryString = canonicalizeQueryString(request);
        String canonicalHeadersString = canonicalizeHeadersString(request);
        String signedHeadersString = getSignedHeadersString(request);
        String requestPayload = getRequestPayload(request);
        String requestPayloadHashHex = toHex(hash(requestPayload));

        String canonicalRequest = method + "\n" +
          canonicalResourcePath + "\n" +
          canonicalQueryString + "\n" +
          canonicalHeadersString + "\n" +
          signedHeadersString + "\n" +
          requestPayloadHashHex;
        log.debug("Canonical Request: " + canonicalRequest);
        String canonicalRequestHashHex = toHex(hash(canonicalRequest));
        return canonicalRequestHashHex;
    }

    public String buildAuthorizationHeader(String canonicalRequestHashHex, String signedHeadersString, ITokenKey apiKey, String dateStamp, String timeStamp, String nonce) throws UnsupportedEncodingException {
        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format("Timestamp: {0}", timeStamp));
        }

        /// The third part of the id is the digest id. The literal digest_request is appended
        /// to tell a digest id apart from a signature.
        String id = apiKey.getId() + "/" + dateStamp + "/" + nonce + "/" + "digest_request";
        String stringToSign =
          "HMAC-SHA-256" + "\n" +
          timeStamp + "\n" +
          id + "\n" +
          canonicalRequestHashHex;

        if (log.isDebugEnabled()) {
            log.debug("String to Sign: " + stringToSign);
        }


        // Key chain: the API key signs dateStamp plus 'Digest', that result keys a MAC over the
        // nonce, which keys one over digest_request, which keys the MAC over the string to sign.
        // DigestResponseAuthenticator repeats this chain, so both must change together.
        byte[] kDate = apiKey.applySignature((dateStamp + "Digest").getBytes("UTF-8"));
        byte[] kNonce = sign(nonce, kDate, MacAlgorithm.HmacSHA256);
        byte[] kSigning = sign("digest_request", kNonce, MacAlgorithm.HmacSHA256);

        byte[] signature = sign(toUtf8Bytes(stringToSign), kSigning, MacAlgorithm.HmacSHA256);

        log.debug("************************** signatureHex: " + toHex(signature));
        String signatureHex = toHex(signature);

        // DigestResponseAuthenticator.getSignedHeaderNames reads the list back by splitting this
        // text on ',' and '='.
        String authorizationHeader =
          "Digest" + " " +
          createNameValuePair("digestId", id) + ", " +
          createNameValuePair("digestSignedHeaders", signedHeadersString) + ", " +
          createNameValuePair("digestSignature", signatureHex);

        log.debug("AUTHORIZATION HEADER is " + authorizationHeader);

        return authorizationHeader;
    }


    /**
     * A StringInputStream is read through toString; any other stream is marked, read and reset so
     * it can still be sent. A null body and an empty stream both give "". Any failure, including
     * an unmarkable stream, is rethrown as RequestAuthenticationException.
     */
    public static String getRequestPayload(IRequest request) {
        try {
            InputStream content = request.getBody();
            if (content == null) {
                return "";
            }
            if (content instanceof StringInputStream) {
                return content.toString();
            }

            if (!content.markSupported())
                throw new RequestAuthenticationException("Unable to read request payload to authenticate request (mark not supported).");

            content.mark(Integer.MAX_VALUE);

            String string;
            try {
                // \\A matches only at the start of input, so the one token is the whole stream; an
                // empty stream has none and throws NoSuchElementException.
                string = new Scanner(content, "UTF-8").useDelimiter("\\A").next();
            } catch (NoSuchElementException nsee) {
                string = "";
            }
            content.reset();

            return string;
        } catch (Exception e) {
            throw new RequestAuthenticationException("Unable to read request payload to authenticate request: " + e.getMessage(), e);
        }
    }

protected String canonicalizeQueryString(IRequest request) {
    // The canonical form uses the decoded query string.

    String query = request.getQueryString().toString(true);
    try {
        // Decoding turns '+' into a space and %XX escapes into characters; if it throws, the error
        // is logged and the undecoded text is kept.
        query = URLDecoder.decode(query, "UTF-8");
    } catch (Exception ex) {
        log.error("Failed to decode query string", ex);
    }
    return query;
}

    /**
     * Headers are sorted without regard to case, with one lowercased 'name:values' line each and
     * multiple values joined by commas. For example, X-B: [1,2] and a: [3] give 'a:3\nx-b:1,2\n'.
     */
    private String canonicalizeHeadersString(IRequest request) {
        List<String> sortedHeaders = new ArrayList<String>();
        sortedHeaders.addAll(request.getHeaders().keySet());
        Collections.sort(sortedHeaders, String.CASE_INSENSITIVE_ORDER);

        StringBuilder buffer = new StringBuilder();
         for (String header : sortedHeaders) {
            // A content-length header with a value of zero is left out of the canonical form.
            if (header.equalsIgnoreCase("content-length") && 0 == request.getHeaders().getContentLength())
                continue;

            buffer.append(header.toLowerCase()).append(":");
            List<String> values = request.getHeaders().get(header);

            boolean first = true;
            if (values != null) {
                for (String value : values) {
                    if (!first) {
                        buffer.append(",");
                    }
                    buffer.append(value);
                    first = false;
                }
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Uses the same order and the same zero content-length skip as canonicalizeHeadersString, so
     * the signed list names exactly the header lines that were hashed.
     */
    private String getSignedHeadersString(IRequest request) {
        List<String> sortedHeaders = new ArrayList<String>();
        sortedHeaders.addAll(request.getHeaders().keySet());
        Collections.sort(sortedHeaders, String.CASE_INSENSITIVE_ORDER);

        StringBuilder buffer = new StringBuilder();
        for (String header : sortedHeaders) {
            // A content-length header with a value of zero is left out of the signed headers.
            if (header.equalsIgnoreCase("content-length") && 0 == request.getHeaders().getContentLength())
                continue;

            if (buffer.length() > 0) buffer.append(";");
            buffer.append(header.toLowerCase());
        }
        if (log.isTraceEnabled()) {
            log.trace("***** all headers: " + buffer.toString());
        }
        return buffer.toString();
    }
}

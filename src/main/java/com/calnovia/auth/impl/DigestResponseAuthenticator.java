/*
 * Signs an outgoing response and recomputes that signature for verification, using the same id
 * format and key chain as the request signer. The four-argument buildAuthorizationHeader formats
 * the date and rewrites Auth-Date. It then canonicalizes the status code, chosen headers,
 * signed-header list and payload hash, and signs them. The covered headers come from the
 * digestSignedHeaders list of an Authorization header already on the response when one can be
 * parsed, otherwise from all headers present. A verifier working on the received response
 * therefore selects the headers named by the sender.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.def.IResponseAuthenticator;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.support.ResponseAuthenticationException;
import com.calnovia.auth.util.Base64;
import com.calnovia.auth.util.StringInputStream;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.SimpleTimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DigestResponseAuthenticator extends DigestAuthenticator implements IResponseAuthenticator {

    private static final Log log = LogFactory.getLog(DigestResponseAuthenticator.class);

    public DigestResponseAuthenticator() {
    }


    /**
     * After this the response carries an Authorization header, so a later call picks its headers
     * from that header's digestSignedHeaders list.
     */
    @Override
    public void authenticate(IResponse response, ITokenKey apiKey, Date date, String nonce) throws UnsupportedEncodingException {
        String authorizationHeader = buildAuthorizationHeader(response, apiKey, date, nonce);
        response.getHeaders().set(AuthSettings.AUTHORIZATION_HEADER, authorizationHeader);
    }


    /**
     * Sets Auth-Date as a side effect, so using this to verify a received response rewrites that
     * header with the reformatted date before signing.
     */
    @Override
    public String buildAuthorizationHeader(IResponse response, ITokenKey apiKey, Date date, String nonce) throws UnsupportedEncodingException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        String timeStamp = simpleDateFormat.format(date);

        String dateStamp = dateFormat.format(date);
        setCustomHeaders(response, timeStamp);
        return buildAuthorizationHeader(response, apiKey, nonce, dateStamp, timeStamp);
    }

    /**
     * Only the exact key 'auth-date' is reused; any other spelling leads to 'Auth-Date' being set.
     * Reusing it keeps the date from being stored under two names, which would put two lines into
     * the canonical headers.
     */
    public void setCustomHeaders(IResponse response, String timeStamp) {
        // the Auth-Date header might already exist in lowercase, so reuse that name if present
        boolean dateHeaderIsLowercase = false;
        for (String key : response.getHeaders().keySet()) {
            if(key.equals("Auth-Date".toLowerCase())) {
                dateHeaderIsLowercase = true;
                break;
            }
        }
        if(dateHeaderIsLowercase) {
            response.getHeaders().set("Auth-Date".toLowerCase(), timeStamp);
        } else {
            response.getHeaders().set("Auth-Date", timeStamp);
        }
    }

    /**
     * There is no method, path or query here. For status 200 with only auth-date:T and an empty
     * body the parts are 200, auth-date:T, a blank line from the trailing newline, auth-date, and
     * the hash of an empty string.
     */
    public String buildCanonicalResponse(IResponse response) {
        String httpStatusString = Integer.toString(response.getHttpStatus());
        String canonicalHeadersString = canonicalizeHeadersString(response);
        String signedHeadersString = getSignedHeadersString(response);
        String responsePayload = getResponsePayload(response);
        String responsePayloadHashHex =  toHex(hash(responsePayload));


        String canonicalResponse =
                httpStatusString + "\n" +
                        canonicalHeadersString + "\n" +
                        signedHeadersString + "\n" +
                        responsePayloadHashHex;
        log.debug("Canonical response was: " + canonicalResponse.replace("\n", " - ") );
        return canonicalResponse;
    }

    /**
     * The signed list is computed again from the same unchanged headers that
     * buildCanonicalResponse used, so the list in the header matches the one that was hashed.
     */
    public String buildAuthorizationHeader(IResponse response, ITokenKey apiKey, String nonce, String dateStamp, String timeStamp) throws UnsupportedEncodingException {
        String canonicalResponse =  buildCanonicalResponse(response);

        log.debug("Canonical Response:" + canonicalResponse);
        log.debug("canonicalResponse(b64):" + Base64.encodeBase64String(canonicalResponse.getBytes()));

        // The response's id will have to match the request's id for the validation to work correctly
        String id = apiKey.getId() + "/" + dateStamp + "/" + nonce + "/" +  "digest_request";
        log.debug("Response id: " + id);
        String canonicalResponseHashHex = toHex(hash(canonicalResponse));
        log.debug("canonicalResponseHashHex:" + canonicalResponseHashHex);

        String stringToSign =
                "HMAC-SHA-256" + "\n" +
                        timeStamp + "\n" +
                        id + "\n" +
                        canonicalResponseHashHex;
        log.debug("String to Sign: " + stringToSign);

        // Same chain as DigestRequestAuthenticator: API key over dateStamp plus 'Digest', then
        // nonce, then digest_request. A different nonce or day stamp gives a different signature.
        byte[] kDate = apiKey.applySignature((dateStamp + "Digest").getBytes("UTF-8"));
        byte[] kNonce = sign(nonce, kDate, MacAlgorithm.HmacSHA256);
        log.debug("The nonce was: " + nonce);
        byte[] kSigning = sign("digest_request", kNonce, MacAlgorithm.HmacSHA256);
        byte[] signature = sign(toUtf8Bytes(stringToSign), kSigning, MacAlgorithm.HmacSHA256);
        String signatureHex = toHex(signature);

        String signedHeadersString = getSignedHeadersString(response);
        log.debug("signedHeadersString: " + signedHeadersString);
        String authorizationHeader =
                "Digest" + " " +
                        createNameValuePair("digestId", id) + ", " +
                        createNameValuePair("digestSignedHeaders", signedHeadersString) + ", " +
                        createNameValuePair("digestSignature", signatureHex);

        log.debug("Authorization Header: " + authorizationHeader);

        return authorizationHeader;
    }

    /**
     * Same reading as DigestRequestAuthenticator.getRequestPayload: UTF-8 text, stream reset
     * afterwards, failures wrapped in ResponseAuthenticationException.
     */
    public static String getResponsePayload(IResponse response) {
        try {
            InputStream content = response.getBody();
            if (content == null) {
                return "";
            }
            if (content instanceof StringInputStream) {
                return content.toString();
            }

            if (!content.markSupported())
                throw new ResponseAuthenticationException("Unable to read Response payload to authenticate Response (mark not supported).");

            content.mark(Integer.MAX_VALUE);

            String string;
            try {
                string = new Scanner(content, "UTF-8").useDelimiter("\\A").next();
            } catch (NoSuchElementException nsee) {
                string = "";
            }
            content.reset();

            return string;
        } catch (Exception e) {
            throw new ResponseAuthenticationException("Unable to read Response payload to authenticate Response: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the request version, a zero content-length header is not dropped. Keys are matched by
     * lowercased name, and listed names absent from the response simply produce no line.
     */
    private String canonicalizeHeadersString(IResponse response) {
        List<String> sortedHeaders = new ArrayList<String>();
        List<String> signedHeaderNames = getSignedHeaderNames(response);
        if (null != signedHeaderNames) {
            for (String key: response.getHeaders().keySet()) {
                if(signedHeaderNames.contains(key.toLowerCase())) {
                    sortedHeaders.add(key);
                }
            }
        } else { // if we are not able to parse signed headers from the response, then we just sign the header names that are present in the response
            sortedHeaders.addAll(response.getHeaders().keySet());
        }
        Collections.sort(sortedHeaders, String.CASE_INSENSITIVE_ORDER);

        StringBuilder buffer = new StringBuilder();
        for (String header : sortedHeaders) {
            buffer.append(header.toLowerCase()).append(":");
            Collection<String> values = response.getHeaders().get(header);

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
     * Returns null, not an empty list, when there is no Authorization header or no
     * digestSignedHeaders pair, so callers fall back to all headers. Only the first Authorization
     * value is read. It is split on ',' and then '=', whitespace is stripped from the name, and
     * the value is split on ';', lowercased and stripped. For example, '
     * digestSignedHeaders=Auth-Date;Content-Type' gives [auth-date, content-type].
     */
    protected List<String> getSignedHeaderNames(IResponse response) {
        ArrayList<String> result = new ArrayList<String>();
        if(response.getHeaders().containsKey(AuthSettings.AUTHORIZATION_HEADER)) {
            final String authHeader = response.getHeaders().get(AuthSettings.AUTHORIZATION_HEADER).get(0);
            // example: Digest digestSignedHeaders=Authorization;Auth-Date, digestId=<id>/<date>/<nonce>/digest_request, digestSignature=<signature>
            final String[] splits = authHeader.split(",");
            for (String split : splits) {
                final String[] splitParts = split.split("=");
                if (null != splitParts && splitParts.length > 1 && splitParts[0].replaceAll("\\s","").equals("digestSignedHeaders")) {
                    // splitParts[1] is e.g. "Authorization;Auth-Date"
                    for (String headerName : splitParts[1].split(";")) {
                        result.add(headerName.toLowerCase().replaceAll("\\s",""));
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Selects names exactly as canonicalizeHeadersString does, so the list and the header lines
     * cover the same headers.
     */
    protected String getSignedHeadersString(IResponse response) {
        List<String> sortedHeaders = new ArrayList<String>();
        List<String> signedHeaderNames = getSignedHeaderNames(response);
        if (null != signedHeaderNames) {
            for (String key: response.getHeaders().keySet()) {
                if(signedHeaderNames.contains(key.toLowerCase())) {
                    sortedHeaders.add(key);
                }
            }
        } else { // if we are not able to parse signed headers from the response, then we just sign the header names that are present in the response
            sortedHeaders.addAll(response.getHeaders().keySet());
        }
        Collections.sort(sortedHeaders, String.CASE_INSENSITIVE_ORDER);

        StringBuilder buffer = new StringBuilder();
        for (String header : sortedHeaders) {
            if (buffer.length() > 0) buffer.append(";");
            buffer.append(header.toLowerCase());
        }
        return buffer.toString();
    }
}

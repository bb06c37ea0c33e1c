/*
 * Checks a received response by recomputing its Authorization header through the given
 * authenticator and comparing the result, as one whole string, with the header received.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.def.IResponseAuthenticator;
import com.calnovia.auth.def.IResponseVerifier;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.support.DigestVerificationFailedException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class DigestResponseVerifier implements IResponseVerifier {

    @Override
    public void verify(IResponse response, IResponseAuthenticator responseAuthenticator, IApiKey apiKey, String nonce) throws DigestVerificationFailedException {

        // Each required header may arrive in its listed spelling or all lowercase; lacking both
        // spellings fails before any parsing.
        if (!(response.getHeaders().containsKey("Auth-Date")) &&
          !(response.getHeaders().containsKey("Auth-Date".toLowerCase()))) {
            throw new DigestVerificationFailedException("The required header Auth-Date was not present in the response message");
        }
        if (!(response.getHeaders().containsKey(AuthSettings.AUTHORIZATION_HEADER)) &&
          !(response.getHeaders().containsKey(AuthSettings.AUTHORIZATION_HEADER.toLowerCase()))) {
            throw new DigestVerificationFailedException("The required header " + AuthSettings.AUTHORIZATION_HEADER + " was not present in the response message");
        }

        // Falls back to the lowercase name when the first lookup gives null or an empty value.
        String date = response.getHeaders().getFirst("Auth-Date");
        if(date == null || date.isEmpty()) {
            date = response.getHeaders().getFirst("Auth-Date".toLowerCase());
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

        String authHeader = response.getHeaders().getFirst(AuthSettings.AUTHORIZATION_HEADER);
        if(authHeader == null || authHeader.isEmpty()) {
            authHeader = response.getHeaders().getFirst(AuthSettings.AUTHORIZATION_HEADER.toLowerCase());
        }
        try {
            // Auth-Date is parsed back with the signer's UTC pattern, and apiKey must be an
            // ITokenKey for the cast. The recomputed header must match the received one exactly,
            // including id, signed list and signature.
            String newAuthHeader = responseAuthenticator.buildAuthorizationHeader(response, (ITokenKey) apiKey, simpleDateFormat.parse(date), nonce);
            boolean verified = authHeader.equals(newAuthHeader);
            if (!verified) {
                throw new DigestVerificationFailedException("Failed to verify the signature of the response object");
            }
        } catch (UnsupportedEncodingException|ParseException e) {
            throw new DigestVerificationFailedException("An error has occurred while verifying the signature of the response object", e);
        }
    }

}

/*
 * Signs outgoing responses and reads response signatures back. buildAuthorizationHeader hashes the
 * canonical response produced by the inherited buildCanonicalResponse. It packs that hash with the
 * key id, nonce, timestamps, signed-header list and the configured signingCerts string into a
 * JWSPayload, then signs the payload's JSON with the RSA private key into a compact JWS header
 * value. The parsing methods go the other way: getJWSObjectFromHeader strips the scheme prefix and
 * parses the compact JWS, and getJWSPayloadFromHeader decodes its JSON payload.
 * getSignedHeaderNames takes its header list from that payload, not from the live headers.
 */
package com.calnovia.auth.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.impl.keys.PrivateApiKey;
import com.calnovia.auth.support.RequestAuthenticationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoseResponseAuthenticator extends DigestResponseAuthenticator {
	private static final Log log = LogFactory.getLog(JoseResponseAuthenticator.class);
	
	private JWSAlgorithm currentAlgorithm = JWSAlgorithm.RS256;
	public static final String AUTHENTICATION_SCHEME = "JWS";

	public static final String JWS = "JWS";
	
	/**
	 * Certificate chain text embedded in every signed payload, so a verifier can validate the
	 * signer without holding the certs beforehand; when null the payload carries no certs.
	 */
	private String signingCerts;
	
	public String getSigningCerts() {
		return signingCerts;
	}

	public void setSigningCerts(String signingCerts) {
		this.signingCerts = signingCerts;
	}

	@Override
	public String buildAuthorizationHeader(IResponse response, ITokenKey apiKey, String nonce, String dateStamp, String timeStamp)
			throws UnsupportedEncodingException {

		if (!(apiKey instanceof PrivateApiKey)) {
			throw new IllegalArgumentException("apiKey needs to be of type AsymApiKey");
		}
		PrivateApiKey privateApiKey = (PrivateApiKey) apiKey;
		PrivateKey privateKey = (PrivateKey) privateApiKey.getKey();
		if (privateKey == null) {
			throw new IllegalArgumentException("apiKey needs to contain a valid private key");
		}
		
		if (log.isTraceEnabled()) {
			log.trace(MessageFormat.format("Timestamp: {0}", timeStamp));
		}
		
		// The hash goes into the payload's request-hash field, which JoseResponseVerifier compares
		// with its own hash of the received response.
		String canonicalResponse = buildCanonicalResponse(response);
		String canonicalResponseHashHex = toHex(hash(canonicalResponse));
		
		log.debug("canonicalResponseHashHex:"+canonicalResponseHashHex);

		// Sign the JWS and produce the compact form
		JWSPayload jwsPayload = new JWSPayload(apiKey.getId(), nonce, dateStamp, timeStamp, getSignedHeadersString(response), canonicalResponseHashHex, signingCerts);
     	
		String stringToSign = null;
	    
		try {
			stringToSign = new ObjectMapper().writeValueAsString(jwsPayload);
		} catch (JsonProcessingException e1) {
			log.error("Failed to serialize the jws token", e1);
			throw new RequestAuthenticationException("Failed to serialize the jws token", e1);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("String to Sign: " + stringToSign);
		}
		// Create RSA-signer with the private key
		JWSSigner signer = new RSASSASigner(privateKey);
	    JWSObject jwsObject = new JWSObject(
	        new JWSHeader(getCurrentAlgorithm()),
	        new Payload(stringToSign));
	    try {
			jwsObject.sign(signer);
		} catch (JOSEException e) {
			log.error("Failed to sign the jws token", e);
			throw new RequestAuthenticationException("Failed to sign the jws token", e);
		}
		
		String jwsString = jwsObject.serialize();
		

		//Build the final authorization header
		String authorizationHeader = JWS + " " + createNameValuePair(JWS, jwsString);


		//Done
		log.debug("AUTHORIZATION HEADER is " + authorizationHeader);
		return authorizationHeader;
	}

	
	/**
	 * Returns null when the response has no Authorization header, and an empty list when the
	 * payload lists no headers. Each name is lowercased and stripped of whitespace, so
	 * "Content-Type; Auth-Date" becomes "content-type" and "auth-date".
	 */
	@Override
	protected List<String> getSignedHeaderNames(IResponse response)
	{
		ArrayList<String> result = new ArrayList<String>();
		String authHeader = response.getHeaders().getFirst(AuthSettings.AUTHORIZATION_HEADER);
		if (authHeader == null) {
			return null;
		}
		JWSPayload jwsPayload = getJWSPayloadFromHeader(authHeader);
		String headers = jwsPayload.getSignedHeadersString();
		if(headers != null) {
		
			String[] headerArray = headers.split(";");
			for(String headerName: headerArray) {
				//canonicalize before adding
				result.add(headerName.toLowerCase().replaceAll("\\s", ""));
			}
		}
		return result;
	}

	public JWSPayload getJWSPayloadFromHeader(String authHeader) {
		JWSObject jwsObject = getJWSObjectFromHeader(authHeader);
        // The payload is read without checking the signature; authenticity comes only from
        // verifying the JWSObject separately, as JoseResponseVerifier does.
        String jsonPayload = jwsObject.getPayload().toString();
        ObjectMapper mapper = new ObjectMapper();
		try {
			// Any mapping failure is rethrown as an unchecked RuntimeException, so callers get no
			// checked exception to handle.
			return mapper.readValue(jsonPayload, JWSPayload.class);
		} catch (Exception e) {
			log.error("Can't get the JWSObject from the header", e);
			throw new RuntimeException("Can't get the JWSObject from the header", e);
		}
	}
	
	public JWSObject getJWSObjectFromHeader(String authHeader) {
		// "JWS=eyJhbGc..."
		String jwsString = authHeader.substring(JWS.length() + 1);
		// The remainder must begin with "JWS=": "JWS JWS=aaa.bbb.ccc" passes, while "Bearer xyz"
		// leaves "er xyz" and is rejected.
		if (!jwsString.startsWith(JWS + "=")) {
			log.error("Can't get the JWSObject from the header");
			throw new RuntimeException("Unknown format for header:"+ authHeader);
		}
		// Spaces are removed before the second prefix is cut off, so "JWS= aaa.bbb.ccc" still
		// yields "aaa.bbb.ccc".
		jwsString = jwsString.replace(" ", "");
		jwsString = jwsString.substring(JWS.length() + 1);
		try {
			return JWSObject.parse(jwsString);
		} catch (ParseException e) {
			log.error("Can't get the JWSObject from the header", e);
			throw new RuntimeException("Can't get the JWSObject from the header", e);
		}
	}	

	public JWSAlgorithm getCurrentAlgorithm() {
		return currentAlgorithm;
	}


	public void setCurrentAlgorithm(JWSAlgorithm currentAlgorithm) {
		this.currentAlgorithm = currentAlgorithm;
	}

	
	
}

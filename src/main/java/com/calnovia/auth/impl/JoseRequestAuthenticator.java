/*
 * Builds the JWS authorization header for an outgoing request. It checks that the key carries an
 * RSA private key and packs the key id, nonce, date, time, signed-header list and canonical
 * request hash into a JWSPayload. It serializes that payload to JSON with Jackson, signs the JSON
 * as a compact JWS with the configured algorithm, and returns it prefixed with the scheme name.
 * The hash and signed-header string arrive already computed by the caller; only the signing
 * happens here.
 */
package com.calnovia.auth.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoseRequestAuthenticator extends DigestRequestAuthenticator {

    private static final Log log = LogFactory.getLog(JoseRequestAuthenticator.class);
	public static final String AUTHENTICATION_SCHEME = "JWS";
	/**
	 * Defaults to RS256. Signing always goes through RSASSASigner, so any algorithm set here must
	 * be an RSA one, or sign fails and is rethrown as RequestAuthenticationException.
	 */
	private JWSAlgorithm currentAlgorithm = JWSAlgorithm.RS256;
	public static final String JWS = "JWS";
	public static final String SIGNED_HEADERS = "SignedHeaders";
	public static final String SIGNATURE_ID = "signatureId";

	@Override
	public String buildAuthorizationHeader(String canonicalRequestHashHex, String signedHeadersString, ITokenKey apiKey, String dateStamp,
			String timeStamp, String nonce) throws UnsupportedEncodingException {

		// A null apiKey also fails this instanceof test, so it is rejected with the same
		// exception.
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
		
		// Sign the JWS and produce the compact form
		JWSPayload jwsPayload = new JWSPayload(apiKey.getId(), nonce, dateStamp, timeStamp, signedHeadersString, canonicalRequestHashHex, null);
     	
		String stringToSign = null;
	    
		try {
			// The JSON text becomes the JWS payload verbatim, so Jackson's mapping of JWSPayload
			// decides the exact bytes that get signed.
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
	        new JWSHeader(currentAlgorithm),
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


	public JWSAlgorithm getCurrentAlgorithm() {
		return currentAlgorithm;
	}


	public void setCurrentAlgorithm(JWSAlgorithm currentAlgorithm) {
		this.currentAlgorithm = currentAlgorithm;
	}
	
	
}

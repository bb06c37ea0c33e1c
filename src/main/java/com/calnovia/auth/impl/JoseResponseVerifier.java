/*
 * Verifies a signed response against a public key. It requires the Auth-Date and Authorization
 * headers, recomputes the canonical response hash and compares it with the hash inside the JWS
 * payload, then settles which certificate chain to trust. A chain sent inline in the payload is
 * always DN-checked and path-validated, then written into the PublicApiKey, replacing its stored
 * server and intermediate certs. Without one, the stored chain is used, and path validation runs
 * once per issuer-and-serial entry in CertValidationResultCache. Last, the leaf certificate's
 * validity dates are checked and its RSA key verifies the JWS signature; header parsing relies on
 * the authenticator being a JoseResponseAuthenticator.
 */
package com.calnovia.auth.impl;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.def.IResponseAuthenticator;
import com.calnovia.auth.def.IResponseVerifier;
import com.calnovia.auth.impl.keys.PublicApiKey;
import com.calnovia.auth.support.DigestVerificationFailedException;
import com.calnovia.auth.util.CertValidationResultCache;
import com.calnovia.auth.util.CertsUtil;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoseResponseVerifier implements IResponseVerifier {
	
	private String authenticationScheme = JoseResponseAuthenticator.AUTHENTICATION_SCHEME;
	private static final Log logger = LogFactory.getLog(JoseResponseVerifier.class);
	

	@Override
	public void verify(IResponse response, IResponseAuthenticator responseAuthenticator, IApiKey apiKey, String nonce)
			throws DigestVerificationFailedException {
		if (!response.getHeaders().containsKey("Auth-Date") && !response.getHeaders().containsKey("Auth-Date".toLowerCase())) {
			throw new DigestVerificationFailedException("The required header Auth-Date was not present in the response message");
		}
		if (!response.getHeaders().containsKey(AuthSettings.AUTHORIZATION_HEADER) && !response.getHeaders().containsKey(AuthSettings.AUTHORIZATION_HEADER.toLowerCase())) {
			throw new DigestVerificationFailedException("The required header " + AuthSettings.AUTHORIZATION_HEADER + " was not present in the response message");
		}
		if(apiKey == null || !(apiKey instanceof PublicApiKey)) {
			throw new IllegalArgumentException("apiKey parameter null or wrong type");
		}
		
		try {
			
			String authHeader = response.getHeaders().getFirst(AuthSettings.AUTHORIZATION_HEADER);
			if(authHeader == null || authHeader.isEmpty()) {
				authHeader = response.getHeaders().getFirst(AuthSettings.AUTHORIZATION_HEADER.toLowerCase());
			}

			
			// The cast ties this verifier to JoseResponseAuthenticator; any other implementation
			// throws ClassCastException, which the general catch wraps. The payload read here is
			// unverified until the signature check at the end passes.
			JWSPayload jwsPayload = ((JoseResponseAuthenticator)responseAuthenticator).getJWSPayloadFromHeader(authHeader);
			String canonicalResponse = responseAuthenticator.buildCanonicalResponse(response);
			String canonicalResponseHashHex = DigestAuthenticator.toHex(DigestAuthenticator.hash(canonicalResponse));

			// The hash comparison runs before the more costly certificate work, so a changed body
			// or signed header fails early. The payload's request-hash field carries the response
			// hash here.
			if(! jwsPayload.getCanonicalRequestHashHex().equals(canonicalResponseHashHex)) { //field name is reused here for a response
				String message = "The canonical response in the signature does not match the actual canonical response";
				logger.error(message);
				throw new DigestVerificationFailedException("Failed to verify the signature of the response object: " + message);
			}			
			
			PublicApiKey publicApiKey = (PublicApiKey) apiKey;

			// Certs must come from somewhere: the key's stored server cert or the payload. A
			// non-null but empty signingCerts string passes this check and falls into the
			// stored-cert branch.
			if (publicApiKey.getCert() == null && jwsPayload.getSigningCerts() == null) {
				String msg = "Certs were expected in the server response.";
				logger.error(msg);
				throw new DigestVerificationFailedException("Failed to verify the signature of the response object: " + msg);				
			}

			
			//Deal with the certs (inline certs are always validated, stored certs only if not cached)
			List<X509Certificate> certs = null;

			if (jwsPayload.getSigningCerts() != null && !jwsPayload.getSigningCerts().isEmpty()) {
				String signingCerts = jwsPayload.getSigningCerts();
				certs = CertsUtil.certsFromString(signingCerts);
				
				//the server cert is the first one
				X509Certificate eeCert = certs.get(0);
				// The DN check comes before path validation, so a chain issued for a different
				// server is rejected even if it chains to the CA.
				checkServerCertDistinguishedName(eeCert, publicApiKey);			
				
				//perform cert path validation
				performCertPathValidation(publicApiKey, certs);				
				
				//Update the server cert and the intermediates, so they are used for the signature validation
				publicApiKey.setCert(eeCert);				
				publicApiKey.getIntermediateCerts().clear();
				publicApiKey.getIntermediateCerts().addAll(certs.subList(1, certs.size()));				
			}
			else {
				certs = new ArrayList<X509Certificate>();
				certs.add(publicApiKey.getCert());
				certs.addAll(publicApiKey.getIntermediateCerts());
				
				//the server cert is the first one
				X509Certificate eeCert = publicApiKey.getCert();
				checkServerCertDistinguishedName(eeCert, publicApiKey);				

				// Joins the issuer DN and the serial number with no separator: issuer "CN=Ca" and
				// serial 12 give "CN=Ca12".
				String key = eeCert.getIssuerDN().toString() + eeCert.getSerialNumber().toString();
				
				//perform cert path validation if not cached
				if (!CertValidationResultCache.getInstance(key).isCached()){
					performCertPathValidation(publicApiKey, certs);
					CertValidationResultCache.getInstance(key).markPassedValidation();
				}
			}

			X509Certificate serverCert = certs.get(0);
			
			// Runs on every call, cached or not, so an expired or not-yet-valid leaf fails even
			// when its chain validation is cached.
			serverCert.checkValidity();
			
			// Create an RSA verifier
			JWSVerifier verifier = new RSASSAVerifier((RSAPublicKey) serverCert.getPublicKey());

			// Perform the signature verification
			// "JWS=eyJhbGc..."
			
			JWSObject jwsObject = ((JoseResponseAuthenticator)responseAuthenticator).getJWSObjectFromHeader(authHeader);
			
			logger.debug("Verifying the JSW token's signature");
			// Checks the signature over the compact JWS header and payload with the leaf's key;
			// only here are the payload fields used above proven to come from that signer.
			if(!jwsObject.verify(verifier)) {
				logger.error("Failed to verify the signature of the jws token");
				throw new DigestVerificationFailedException("Failed to verify the signature of the response object");
			}			
			
		} catch (CertPathValidatorException e) {
			throw new DigestVerificationFailedException("Failed to validate the signature of the response object", e);
		}
		catch (Exception e) {
			throw new DigestVerificationFailedException("An error has occurred while verifying the signature of the response object", e);
		}
	}

	/**
	 * Compares the string form of the subject DN with the configured DN by exact equality, so any
	 * difference in spacing or attribute order fails.
	 */
	public void checkServerCertDistinguishedName(X509Certificate serverCert, PublicApiKey publicApiKey) throws DigestVerificationFailedException {
		String incomingDN = serverCert.getSubjectDN().toString();
		if(!incomingDN.equals(publicApiKey.getServerCertDN())) {
			//TODO - localize this string
			String message = "The incoming server certificate's DistinguishedName does not match the expected DN: got " +  incomingDN + ", expecting " + publicApiKey.getServerCertDN();
			logger.error(message);
			throw new DigestVerificationFailedException(message);
		}		
	}

	/**
	 * Validates the chain against the key's CA cert as the sole trust anchor and does nothing on
	 * null or empty input. Self-signed certs are left out of the path given to the validator. If
	 * that leaves nothing, as with a chain holding only the CA cert, it returns without
	 * validating.
	 */
	protected void performCertPathValidation(PublicApiKey publicApiKey, List<X509Certificate> certs)
			throws CertificateException, DigestVerificationFailedException, NoSuchAlgorithmException,
			CertPathValidatorException, InvalidAlgorithmParameterException, NoSuchProviderException {
		if (certs == null || certs.isEmpty()) {
			return;
		} 
		else {
			//a self-signed server cert is only accepted when it is the configured CA cert itself
			X509Certificate eeCert = certs.get(0);
			// A self-signed leaf passes only if it equals the CA cert; it is then filtered out
			// below like any other self-signed cert.
			if (CertsUtil.isSelfSigned(eeCert) && !eeCert.equals(publicApiKey.getCaCert())) {
				String message = "The server certificate is self-signed and does not match the configured CA certificate";
				logger.error(message);
				throw new DigestVerificationFailedException(message);
			}
			
			List<X509Certificate> pathCerts = new ArrayList<>();
			//sort out the cert chain - we can't work with self-signed certs
			for (X509Certificate icert : certs) {
				if(!CertsUtil.isSelfSigned(icert)){
					pathCerts.add(icert);
				}
			}
			
			if (pathCerts.isEmpty()) {
				return;
			}
			else {
				CertificateFactory fact = CertificateFactory.getInstance("X.509");
				// List order is kept, leaf first, which is the order generateCertPath expects for
				// an X.509 path.
				CertPath certPath = fact.generateCertPath(pathCerts);
				
				TrustAnchor anchor = new TrustAnchor(publicApiKey.getCaCert(), null);
				PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
				// With revocation on, the PKIX validator needs revocation status for each cert in
				// the path.
				params.setRevocationEnabled(publicApiKey.isRevocationEnabled());
				
				//enable to use crl distribution points if needed
				if(publicApiKey.isRevocationEnabled()) {
					// These are process-wide settings: the CRL distribution point flag is only
					// ever set to true here and never reset, while the OCSP property is rewritten
					// on each call to match this key.
					Properties props = System.getProperties();
					props.setProperty("com.sun.security.enableCRLDP", "true");
				}
				
				//enable the ocsp verification if needed
				if(publicApiKey.isOcspEnabled()) {
					Security.setProperty("ocsp.enable", "true");
				}
				else { //ensure it's disabled
					Security.setProperty("ocsp.enable", "false");
				}
				
				CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
				cpv.validate(certPath, params);				
			}
		}
	}
	

	public String getAuthenticationScheme() {
		return authenticationScheme;
	}

	public void setAuthenticationScheme(String authenticationScheme) {
		this.authenticationScheme = authenticationScheme;
	}
}

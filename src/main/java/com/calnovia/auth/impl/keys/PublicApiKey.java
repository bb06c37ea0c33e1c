/*
 * Holds the material for checking server responses: an optional server certificate, a CA
 * certificate, a list of intermediate certificates, an expected subject DN and revocation/OCSP
 * switches. It implements ITokenKey but only carries data; getKey reads the public key of the
 * server certificate, and applySignature returns null.
 */
package com.calnovia.auth.impl.keys;

import com.calnovia.auth.def.ITokenKey;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ITokenKey} holding the certificates used to verify server responses
 */
public class PublicApiKey implements ITokenKey{
	private String id;
	private X509Certificate cert;
	private X509Certificate caCert;
	/**
	 * Created empty and handed out live by getIntermediateCerts, so callers fill it by adding to
	 * the returned list; no setter replaces it.
	 */
	private List<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
	private String serverCertDN;
	/**
	 * Revocation starts on and OCSP off; AsymCredentialsProvider.getResponseApiKey always sets
	 * revocation but sets OCSP only to turn it on.
	 */
	private boolean revocationEnabled = true;
	private boolean ocspEnabled = false;

	public PublicApiKey() {
	}

	public PublicApiKey(String id, X509Certificate cert, X509Certificate caCert) {
		super();
		if (cert == null) {
			throw new IllegalArgumentException("cert parameter cannot be null");
		}
		this.cert = cert;
		this.caCert = caCert;
		this.id = id;
		// The expected DN defaults to the certificate's own subject DN string.
		setServerCertDN(cert.getSubjectDN().toString());
	}
	
	/**
	 * Leaves cert null, so getKey must not be called on keys built this way.
	 */
	public PublicApiKey(String id, X509Certificate caCert, String serverCertDN) {
		super();
		this.caCert = caCert;
		this.id = id;
		setServerCertDN(serverCertDN);
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public Key getKey() {
		return cert.getPublicKey();
	}

	@Override
	public byte[] applySignature(byte[] data) {
		return null;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	public X509Certificate getCaCert() {
		return caCert;
	}

	public void setCaCert(X509Certificate caCert) {
		this.caCert = caCert;
	}
	
	public List<X509Certificate> getIntermediateCerts() {
		return intermediateCerts;
	}

	public String getServerCertDN() {
		return serverCertDN;
	}

	public void setServerCertDN(String serverCertDN) {
		this.serverCertDN = serverCertDN;
	}

	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}

	public void setRevocationEnabled(boolean revocationEnabled) {
		this.revocationEnabled = revocationEnabled;
	}

	public boolean isOcspEnabled() {
		return ocspEnabled;
	}

	public void setOcspEnabled(boolean ocspEnabled) {
		this.ocspEnabled = ocspEnabled;
	}
}

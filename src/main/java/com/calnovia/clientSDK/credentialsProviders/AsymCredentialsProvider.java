/*
 * Supplies certificate-based credentials: a PrivateApiKey made from a key-store key and a token
 * ID, the service base URL, and the server CA certificate and DN from which a PublicApiKey for
 * checking responses is built. Values come from setters, constructor arguments, or a properties
 * stream with the entries tokenId, serviceUrl, serverCACert, serverCertDN and validationCerts. The
 * nested builder fills what was not set from that stream and checks an optional client certificate
 * against the private key. The response key is built once and cached, and the flags stay coupled:
 * OCSP on forces revocation on, revocation off forces OCSP off.
 */
package com.calnovia.clientSDK.credentialsProviders;

import com.calnovia.auth.impl.keys.PrivateApiKey;
import com.calnovia.auth.impl.keys.PublicApiKey;
import com.calnovia.auth.util.CertsUtil;
import com.calnovia.clientSDK.def.ICredentialsProvider;
import com.calnovia.clientSDK.exceptions.ClientInitializationException;
import com.nimbusds.jose.JWSAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * {@link ICredentialsProvider} implementation for certificate credentials
 * 
 * 
 */
public class AsymCredentialsProvider implements ICredentialsProvider {

	/**
	 * Chained setters record values; build() then resolves each still-null field from the
	 * properties stream in the order key, token ID, base URL, CA certificate, DN, and wraps every
	 * failure in a RuntimeException.
	 */
	static public class AsymCredentialsProviderBuilder {
		private X509Certificate serverCACert = null;
		private String serverCertDN = null;
		/**
		 * Both flags default to false here, unlike the provider's true defaults, and build()
		 * always copies them over, so a built provider has revocation and OCSP off unless a setter
		 * turned them on.
		 */
		private boolean revocationEnabled = false; 
		private boolean ocspEnabled = false;
		private String baseUrl = null;
		private String tokenId = null;
		private PrivateApiKey apiKey = null;
		private String jksPassword = null;
		private String keyAlias = null;
		private String keyPassword = null;
		private InputStream jksInputStream = null;
		private InputStream credentialsInputStream = null;
		private JWSAlgorithm jwsAlgorithm = null;

		public AsymCredentialsProviderBuilder() {}
		
		public AsymCredentialsProviderBuilder setServerCACert(X509Certificate serverCACert) {
			this.serverCACert = serverCACert;
			return this;
		}
		
		public AsymCredentialsProviderBuilder setRevocationEnabled(boolean revocationEnabled) {
			this.revocationEnabled = revocationEnabled;
			return this;
		}

		public AsymCredentialsProviderBuilder setBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		public AsymCredentialsProviderBuilder setTokenId(String tokenId) {
			this.tokenId = tokenId;
			return this;
		}

		public AsymCredentialsProviderBuilder setJksInputStream(InputStream jksInputStream) {
			this.jksInputStream = jksInputStream;
			return this;
		}

		public AsymCredentialsProviderBuilder setJksPassword(String jksPassword) {
			this.jksPassword = jksPassword;
			return this;
		}

		public AsymCredentialsProviderBuilder setKeyAlias(String keyAlias) {
			this.keyAlias = keyAlias;
			return this;
		}

		public AsymCredentialsProviderBuilder setKeyPassword(String keyPassword) {
			this.keyPassword = keyPassword;
			return this;
		}

		public AsymCredentialsProviderBuilder setCredentialsInputStream(InputStream credentialsInputStream) {
			this.credentialsInputStream = credentialsInputStream;
			return this;
		}

		public AsymCredentialsProviderBuilder setApiKey(PrivateApiKey apiKey) {
			this.apiKey = apiKey;
			return this;
		}
		
		/**
		 * Turning OCSP on also turns revocation on; turning it off leaves revocation as it was.
		 */
		public AsymCredentialsProviderBuilder setOCSPEnabled(boolean ocspEnabled) {
			if(ocspEnabled)
				this.revocationEnabled = true;
			this.ocspEnabled = ocspEnabled;
			return this;
		}

		public AsymCredentialsProviderBuilder setServerCertDN(String serverCertDN) {
			this.serverCertDN = serverCertDN;
			return this;
		}
		
		public AsymCredentialsProviderBuilder setJWSAlgorithm(JWSAlgorithm jwsAlgorithm) {
			this.jwsAlgorithm = jwsAlgorithm;
			return this;
		}

		public AsymCredentialsProvider build() {

			AsymCredentialsProvider asymCredentialsProvider = null;

			try {

				Properties properties = new Properties();
				
				// The stream is loaded only if some value is missing; when all five are set, the
				// properties stay empty, so validationCerts is never read and the
				// key-to-certificate check below is skipped.
				if (
						(apiKey == null || tokenId == null || baseUrl == null || serverCACert == null || serverCertDN == null) && 
						credentialsInputStream != null
					) {
					properties.load(credentialsInputStream);
				}

				X509Certificate clientCert = null;
				String validationCerts = properties.getProperty("validationCerts");
				// validationCerts may hold PEM or raw certificates; only the first parsed
				// certificate is checked, and a missing or empty entry skips the check.
				if (validationCerts != null && !validationCerts.isEmpty()) {
					List<X509Certificate> clientCerts = CertsUtil.certsFromString(validationCerts);
					if (clientCerts != null && clientCerts.size() != 0) {
						clientCert = clientCerts.get(0);
					}
				}

				//
				// Retrieve the API key
				// 

				if (apiKey == null) {

					// Without a preset apiKey the key store stream is mandatory.
					if (jksInputStream == null) {
						throw new IllegalStateException("No api key: an api key is extracted from a file specified by jksInputStream or provided directly by setting the apiKey parameter");
					}

					// Extract the key from the supplied jks stream
					Key key = extractKeyFromJksInputStream(jksInputStream, jksPassword,	keyAlias, keyPassword);

					//
					// Extract the tokenId
					// 
					
					if (tokenId == null) {
						
						// The token ID comes from the tokenId entry; if that entry is absent,
						// getProperty yields null and the key is created with a null token ID.
						if (credentialsInputStream == null) {
							throw new IllegalStateException("No tokenId: a tokenId is extracted from a file specified by credentialsInputStream or provided directly by setting the tokenId parameter");
						}

						tokenId = properties.getProperty("tokenId");
					}
					
					if (clientCert != null) {
						// Both casts assume RSA keys; a certificate or key of another type throws
						// ClassCastException, which the catch at the end wraps.
						RSAPublicKey rsaPublicKey = (RSAPublicKey) clientCert.getPublicKey();
						RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;

						// A pair matches when the moduli are equal and 2^(e·d−1) mod n is 1, which
						// holds when e·d−1 is a multiple of λ(n). Example: n = 33, e = 3, d = 7
						// gives e·d−1 = 20, a multiple of λ(33) = 10, and 2^20 mod 33 = 1024² mod
						// 33 = 1² = 1.
						boolean match = rsaPublicKey.getModulus().equals(rsaPrivateKey.getModulus()) &&
								BigInteger.valueOf(2).modPow(rsaPublicKey.getPublicExponent().multiply(rsaPrivateKey.getPrivateExponent()).subtract(BigInteger.ONE), rsaPublicKey.getModulus()).equals(BigInteger.ONE);

						if (!match) {
							throw new IllegalStateException("The client cert specified by credentialsInputStream does not match the private key");
						}
					}

					//
					// Create the API Key
					// 
					
					apiKey = new PrivateApiKey(tokenId, key);
				}
				
				//
				// Retrieve Base URL
				// 

				if (baseUrl == null) {
					
					// The base URL is taken from the serviceUrl entry.
					if (credentialsInputStream == null) {
						throw new IllegalStateException("No baseUrl: baseUrl is extracted from a file specified by credentialsInputStream or provided directly by setting the baseUrl parameter");
					}

					baseUrl = properties.getProperty("serviceUrl");
				}
				
				//
				// Retrieve the server cert
				//
				
				if (serverCACert == null) {

					if (credentialsInputStream == null) {
						throw new IllegalStateException("No serverCACert: serverCACert is extracted from a file specified by credentialsInputStream or provided directly by setting the serverCACert parameter");
					}
					
					// The serverCACert entry holds Base64-encoded certificate bytes, which are
					// decoded and parsed as X.509.
					String serverCACertString = properties.getProperty("serverCACert");
					if (serverCACertString == null) {
						throw new IllegalStateException("No serverCACert: serverCACert cannot be extracted from the file specified by credentialsInputStream and is not provided directly by setting the serverCACert parameter");
					}

					byte[] certBytes = Base64.decodeBase64(serverCACertString);
					CertificateFactory fact = CertificateFactory.getInstance("X.509");
					serverCACert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(certBytes));
				}
				
				//
				// Retrieve the server cert DN
				// 
				
				if (serverCertDN == null) {
					
					if (credentialsInputStream == null) {
						throw new IllegalStateException("No serverCertDN: serverCertDN is extracted from a file specified by credentialsInputStream or provided directly by setting the serverCertDN parameter");
					}

					// An absent serverCertDN entry makes getProperty return null and trim throw
					// NullPointerException, wrapped by the catch below; otherwise surrounding
					// whitespace is removed.
					serverCertDN = properties.getProperty("serverCertDN").trim();
				}
				
				// Flags are applied revocation first, then OCSP, so revocation false with OCSP
				// true ends with both true, while both false stays both false.
				asymCredentialsProvider = new AsymCredentialsProvider(baseUrl, apiKey, serverCACert, serverCertDN);
				asymCredentialsProvider.setRevocationEnabled(revocationEnabled);
				asymCredentialsProvider.setOcspEnabled(ocspEnabled);
				
				// Without a builder algorithm the provider's jwsAlgorithm stays null, since the
				// four-argument constructor passes null.
				if (jwsAlgorithm != null) {
					asymCredentialsProvider.setJWSAlgorithm(jwsAlgorithm);
				}
				
			} catch (Exception ex) {
				// IllegalStateException for missing values is wrapped too, so callers find the
				// specific reason through getCause.
				throw new RuntimeException("An error has occurred while trying to build the AsymCredentialsProvider object", ex);
			}

			return asymCredentialsProvider;
		}
	}

	protected static String defaultCredentialsFileName = "credentials.properties";
	private String baseUrl;
	private PrivateApiKey apiKey;
	private PublicApiKey responseApiKey;
	private X509Certificate serverCACert;
	private String serverCertDN;
	private JWSAlgorithm jwsAlgorithm;
	
	/**
	 * Both flags start true; no constructor changes them, so providers made without the builder
	 * check revocation with OCSP.
	 */
	private boolean revocationEnabled = true; 
	private boolean ocspEnabled = true;

	/**
	 * 
	 * @param baseUrl default API base URL
	 * @param apiKey private api key
	 * @param serverCACert server's CA certificate
	 * @param serverCertDN server's certificate DN, used for validation
	 */
	public AsymCredentialsProvider(String baseUrl, PrivateApiKey apiKey, X509Certificate serverCACert, String serverCertDN) {
		this(baseUrl, apiKey, serverCACert, serverCertDN, null);

	}

	/**
	 * 
	 * @param baseUrl default API base URL
	 * @param apiKey private api key
	 * @param serverCACert server's CA certificate
	 * @param serverCertDN server's certificate DN, used for validation
	 * @param jwsAlgorithm JWS algorithm, ignored if null
	 */
	public AsymCredentialsProvider(String baseUrl, PrivateApiKey apiKey, X509Certificate serverCACert, String serverCertDN, JWSAlgorithm jwsAlgorithm) {
		this.baseUrl = baseUrl;
		this.apiKey = apiKey;
		
		if (serverCACert != null) {
			setServerCACert(serverCACert);
		}

		if (serverCertDN != null) {
			this.serverCertDN = serverCertDN;
		}
		
		if (jwsAlgorithm != null) {
			this.jwsAlgorithm = jwsAlgorithm;
		}
	}
	
	public AsymCredentialsProvider(InputStream jksInputStream, String jksPassword, String keyAlias, String keyPassword, InputStream credentialsInputStream, X509Certificate serverCACert, String serverCertDN) throws ClientInitializationException {
		this(jksInputStream, jksPassword, keyAlias, keyPassword, credentialsInputStream, serverCACert, serverCertDN, null);
	}

	public AsymCredentialsProvider(InputStream jksInputStream, String jksPassword, String keyAlias, String keyPassword, InputStream credentialsInputStream, X509Certificate serverCACert, String serverCertDN, JWSAlgorithm jwsAlgorithm) throws ClientInitializationException {
		// init runs first so the non-null arguments below override what it read from the
		// properties stream.
		init(jksInputStream, jksPassword, keyAlias, keyPassword, credentialsInputStream);
		
		// init never sets the CA certificate, so a null argument leaves it null until
		// setServerCACert is called.
		if (serverCACert != null) {
			setServerCACert(serverCACert);
		}

		// A null argument keeps the serverCertDN read by init, which stores it untrimmed, unlike
		// the builder.
		if (serverCertDN != null) {
			this.serverCertDN = serverCertDN;
		}
		
		if (jwsAlgorithm != null) {
			this.jwsAlgorithm = jwsAlgorithm;
		}
	}


	/**
	 * The null checks throw IllegalArgumentException directly because they sit before the try;
	 * keyAlias and keyPassword may be null and are resolved in extractKeyFromJksInputStream.
	 */
	protected void init(InputStream jksInputStream, String jksPassword, String keyAlias, String keyPassword, InputStream credentialsInputStream) throws ClientInitializationException {
		if (jksInputStream == null) {
			throw new IllegalArgumentException("Param jksInputStream cannot be null");
		}

		if (credentialsInputStream == null) {
			throw new IllegalArgumentException("Param credentialsInputStream cannot be null");
		}
		if (jksPassword == null) {
			throw new IllegalArgumentException("Param password cannot be null");
		}

		Properties properties = new Properties();

		try {
			properties.load(credentialsInputStream);
			// Missing tokenId, serviceUrl or serverCertDN entries leave the matching value null
			// without an error.
			String tokenId = properties.getProperty("tokenId");
			baseUrl = properties.getProperty("serviceUrl");
			serverCertDN = properties.getProperty("serverCertDN");

			// Extract the key from the supplied jks stream
			Key key = extractKeyFromJksInputStream(jksInputStream, jksPassword, keyAlias, keyPassword);
			apiKey = new PrivateApiKey(tokenId, key);
		} catch (Exception ex) {
			// Failures from loading the properties or extracting the key, including the
			// RuntimeException thrown by extractKeyFromJksInputStream, are rewrapped as
			// ClientInitializationException.
			throw new ClientInitializationException("Failed to initialize the Credential Provider", ex);
		}
	}

	/**
	 * Loads the key store and returns the key under the given alias, or under the first private key alias if none is given
	 * 
	 * @param jksInputStream
	 * @param jksPassword
	 * @param keyAlias
	 * @param keyPassword the key password; the key store password is used if null
	 * @return the extracted key
	 */
	protected static Key extractKeyFromJksInputStream(InputStream jksInputStream, String jksPassword, String keyAlias, String keyPassword) {
		try {
			// The store type is the platform default from KeyStore.getDefaultType, not a fixed JKS
			// type.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// jksPassword must be non-null; the builder does not check it, and a null here throws
			// NullPointerException, wrapped below.
			ks.load(jksInputStream, jksPassword.toCharArray());
			
			String alias = keyAlias;
			if (alias == null) {
				// Search for the first alias that is located on a private key
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					String ialias = aliases.nextElement();
					// isKeyEntry is true for any key entry, secret keys included, so the first
					// such alias in enumeration order is chosen.
					if (ks.isKeyEntry(ialias)) {
						alias = ialias;
						break;
					}
				}
			}

			// Reached when no alias was given and the store has no key entry.
			if (alias == null) {
				throw new Exception("Failed to find a private key in the supplied jks file");
			}

			// A null key password falls back to the store password.
			if (keyPassword == null) {
				keyPassword = jksPassword;
			}

			// KeyStore.getKey returns null for an alias that does not exist or is not a key entry,
			// so an unknown explicit alias yields a null key rather than an exception.
			return ks.getKey(alias, keyPassword.toCharArray());

		} catch (Exception ex) {
			throw new RuntimeException("An error has occurred while extracting the key from the provided stream", ex);
		}
	}

	@Override
	public PrivateApiKey getApiKey() {
		return apiKey;
	}

	public void setApiKey(PrivateApiKey apiKey) {
		this.apiKey = apiKey;
	}
	
	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public PublicApiKey getResponseApiKey() {
		// The first call fixes the CA certificate, DN and flags into the cached key; later setter
		// calls on this provider do not reach it.
		if (responseApiKey == null) {
			responseApiKey = new PublicApiKey(null, serverCACert, serverCertDN);
			responseApiKey.setRevocationEnabled(revocationEnabled);
			
			// PublicApiKey defaults OCSP to off, so it is set only when on, and revocation is
			// forced on with it.
			if (ocspEnabled) {
				responseApiKey.setOcspEnabled(ocspEnabled);
				responseApiKey.setRevocationEnabled(true);
			}
		}

		return responseApiKey;
	}
	
	/**
	 * 
	 * @return the server's CA certificate
	 */
	public X509Certificate getServerCert() {
		return serverCACert;
	}
	
	/**
	 * 
	 * @param serverCACert the server's CA certificate
	 */
	public void setServerCACert(X509Certificate serverCACert) {
		this.serverCACert = serverCACert;
	}
	
	/** 
	 * @return the revocationEnabled
	 */
	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}

	/** 
	 * @param revocationEnabled the revocationEnabled to set
	 */
	public void setRevocationEnabled(boolean revocationEnabled) {
		this.revocationEnabled = revocationEnabled;
		// Turning revocation off also turns OCSP off; turning it on leaves OCSP unchanged.
		if (!revocationEnabled) {
			this.ocspEnabled = false;
		}
	}
	
	/** 
	 * @return the ocspEnabled
	 */
	public boolean isOcspEnabled() {
		return ocspEnabled;
	}

	/** 
	 * @param ocspEnabled the ocspEnabled to set
	 */
	public void setOcspEnabled(boolean ocspEnabled) {
		this.ocspEnabled = ocspEnabled;
		// Turning OCSP on also turns revocation on; turning it off leaves revocation unchanged.
		if (ocspEnabled) {
			this.revocationEnabled = true;
		}
	}
	
	public JWSAlgorithm getJWSAlgorithm() {
		return jwsAlgorithm;
	}
	
	public void setJWSAlgorithm(JWSAlgorithm jwsAlgorithm) {
		this.jwsAlgorithm = jwsAlgorithm;
	}
}

/*
 * Builds API credentials from a properties resource holding a key id, an RSA-encrypted shared key
 * in Base64 and a service URL, decrypting that key with a private key taken from a Java keystore.
 * Each constructor calls one init overload. The file-name overload opens classpath resources and
 * passes the streams to the stream overload, which loads the keystore and runs the same decryption
 * as the KeyStore overload. The decrypted key is stored as a SharedSecretApiKey, and
 * getResponseApiKey returns it until a separate response key is set.
 */
package com.calnovia.clientSDK.credentialsProviders;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.impl.keys.SharedSecretApiKey;
import com.calnovia.clientSDK.def.ICredentialsProvider;
import com.calnovia.clientSDK.exceptions.ClientInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class EncryptedKeyPropFileCredentialsProvider implements ICredentialsProvider {
	/**
	 * Static and non-final, so a subclass can change the resource name used when no credentials
	 * file name is given.
	 */
	protected static String defaultCredentialsFileName = "credentials.properties";
	private String baseUrl;
	private ITokenKey apiKey;  
	/**
	 * Stays null until setResponseApiKey is called, so responses are checked with apiKey by
	 * default.
	 */
	private IApiKey responseApiKey = null;

	public EncryptedKeyPropFileCredentialsProvider(String jksFileName, String jksPassword, String credentialsFileName, String keyAlias, String keyPassword) throws ClientInitializationException {
		init(jksFileName, jksPassword, credentialsFileName, keyAlias, keyPassword);
	}

	public EncryptedKeyPropFileCredentialsProvider(InputStream jksInputStream, String jksPassword, InputStream credentialsInputStream, String keyAlias, String keyPassword) throws ClientInitializationException {
		init(jksInputStream, jksPassword, credentialsInputStream, keyAlias, keyPassword);
	}

	public EncryptedKeyPropFileCredentialsProvider(KeyStore keyStore, InputStream credentialsInputStream, String keyAlias, String keyPassword) throws ClientInitializationException {
		init(keyStore, credentialsInputStream, keyAlias, keyPassword);
	}

	protected void init(String jksFileName, String jksPassword, String credentialsFileName, String keyAlias, String keyPassword) throws ClientInitializationException {
		if (jksFileName == null)
			throw new IllegalArgumentException("Param jksFileName cannot be null");
		if (jksPassword == null)
			throw new IllegalArgumentException("Param password cannot be null");

		InputStream credentialsInputStream = null;
		InputStream jksInputStream = null;

		// A null name falls back to the default resource, looked up through the thread's context
		// class loader.
		if (credentialsFileName == null)
			credentialsFileName = defaultCredentialsFileName;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			credentialsInputStream = loader.getResourceAsStream(credentialsFileName);
			// Only the credentials stream is checked here; a missing keystore resource gives a
			// null stream, which the stream overload rejects with IllegalArgumentException, and
			// the catch below wraps that into ClientInitializationException.
			if (credentialsInputStream == null)
				throw new IOException("Cannot open the file "+credentialsFileName);

			jksInputStream = loader.getResourceAsStream(jksFileName);

			init(jksInputStream, jksPassword, credentialsInputStream, keyAlias, keyPassword);
		} catch (Exception ex) {
			throw new ClientInitializationException("Failed to initialize the Credential Provider", ex);
		} finally {
			// Both streams are closed whether init succeeded or failed; close errors are printed
			// rather than thrown, so they never replace the init result.
			if(jksInputStream != null) {
				try {
					jksInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (credentialsInputStream != null){
				try {
					credentialsInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void init(InputStream jksInputStream, String jksPassword, InputStream credentialsInputStream, String keyAlias, String keyPassword) throws ClientInitializationException {
		if (jksInputStream == null)
			throw new IllegalArgumentException("Param jksInputStream cannot be null");
		if (credentialsInputStream == null)
			throw new IllegalArgumentException("Param credentialsInputStream cannot be null");
		if (jksPassword == null)
			throw new IllegalArgumentException("Param password cannot be null");

		Properties properties = new Properties();
		try {
			properties.load(credentialsInputStream);
			String sharedKeyId = properties.getProperty("sharedKeyId");
			String encryptedSharedKey = properties.getProperty("encryptedSharedKey");
			this.baseUrl = properties.getProperty("serviceUrl");

			// Uses the JVM's default keystore type, so the stream must be in that format for load
			// to succeed.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(jksInputStream,jksPassword.toCharArray());
			String alias = keyAlias;

			// Find the Private Key
			if (alias == null) {
				// With no alias given, the first alias in enumeration order whose entry is a key
				// entry is chosen; isKeyEntry is true for secret-key entries as well as
				// private-key entries.
				Enumeration<String> aliases = ks.aliases();
				while(aliases.hasMoreElements())   {    
					String ialias = aliases.nextElement();  
					if (ks.isKeyEntry(ialias)) {
						alias = ialias;
						break;
					}
				}

			}

			if (alias == null) 
				throw new Exception("Failed to find a private key in the supplied jks file");

			// A missing key password falls back to the keystore password, which covers keystores
			// where both passwords are the same.
			if (keyPassword == null)
				keyPassword = jksPassword;

			// Decrypt the shared key with the RSA private key
			Key key = ks.getKey(alias,keyPassword.toCharArray());
			// The bare "RSA" transformation uses the provider's default mode and padding, which
			// must match how encryptedSharedKey was produced.
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.DECRYPT_MODE, key);
			byte[] data = Base64.decodeBase64(encryptedSharedKey);
			byte[] decryptedkey = rsa.doFinal(data);
			// The raw decrypted bytes are Base64-encoded again, the same form the plain properties
			// provider reads from its sharedKey property.
			String sharedKey = Base64.encodeBase64String(decryptedkey);
			apiKey = new SharedSecretApiKey(sharedKeyId, sharedKey);
		} catch (Exception ex) {
			throw new ClientInitializationException("Failed to initialize the Credential Provider", ex);
		} 
	}

	/**
	 * Expects a keystore that is already loaded. Unlike the stream overload, a null keyPassword
	 * has no fallback here; it fails inside the try and surfaces as ClientInitializationException.
	 */
	protected void init(KeyStore keyStore, InputStream credentialsInputStream, String keyAlias, String keyPassword) throws ClientInitializationException {
		if (keyStore == null)
			throw new IllegalArgumentException("Param keyStore cannot be null");

		if (credentialsInputStream == null)
			throw new IllegalArgumentException("Param credentialsInputStream cannot be null");

		Properties properties = new Properties();
		try {
			properties.load(credentialsInputStream);
			String sharedKeyId = properties.getProperty("sharedKeyId");
			String encryptedSharedKey = properties.getProperty("encryptedSharedKey");
			this.baseUrl = properties.getProperty("serviceUrl");

			String alias = keyAlias;

			// Find the Private Key
			if (alias == null) {
				Enumeration<String> aliases = keyStore.aliases();
				while(aliases.hasMoreElements())   {    
					String ialias = aliases.nextElement();  
					if (keyStore.isKeyEntry(ialias)) {
						alias = ialias;
						break;
					}
				}

			}

			if (alias == null) 
				throw new Exception("Failed to find a private key in the supplied jks file");

			// Decrypt the shared key with the RSA private key
			Key key = keyStore.getKey(alias,keyPassword.toCharArray());
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.DECRYPT_MODE, key);
			byte[] data = Base64.decodeBase64(encryptedSharedKey);
			byte[] decryptedkey = rsa.doFinal(data);
			String sharedKey = Base64.encodeBase64String(decryptedkey);
			apiKey = new SharedSecretApiKey(sharedKeyId, sharedKey);
		} catch (Exception ex) {
			throw new ClientInitializationException("Failed to initialize the Credential Provider", ex);
		} 
	}

	@Override
	public ITokenKey getApiKey() {
		return apiKey;
	}


	public void setApiKey(ITokenKey apiKey) {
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
	public IApiKey getResponseApiKey() {
		// Falls back to the request key, so one shared secret serves both directions unless a
		// separate response key is set.
		if(responseApiKey == null) 
			return apiKey;
		return responseApiKey;
	}

	public void setResponseApiKey(IApiKey responseApiKey) {
		this.responseApiKey = responseApiKey;
	}
}

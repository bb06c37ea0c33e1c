package com.calnovia.clientSDK.credentialsProviders;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.impl.keys.SharedSecretApiKey;
import com.calnovia.clientSDK.def.ICredentialsProvider;
import com.calnovia.clientSDK.exceptions.ClientInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the shared key in plain Base64 form, with no decryption step.
 */
public class PropFileCredentialsProvider implements ICredentialsProvider {
	
	protected static String defaultCredentialsFileName = "credentials.properties";
	
	private String baseUrl;
	private ITokenKey apiKey;
	private IApiKey responseApiKey = null;
	
	/**
	 * Initialize the Client by reading the key from credentials file. 
	 * Credentials file should contain :
	 * sharedKeyId=<keyid>
     * sharedKey=<sharedKey_base64_encoded>
	 * serviceUrl=<base_service_url>
	 * 
	 * @param credentialsFileName The name of the file containing credentials. If Null then looks for "credentials.properties" in classpath
	 * @throws ClientInitializationException
	 */
	public PropFileCredentialsProvider(String credentialsFileName) throws ClientInitializationException {
		init(credentialsFileName);
	}
	
	/**
	 * Initialize the client by reading the key from provided InputStream. 
	 * InputStream should contain properties file in the following format:
	 * sharedKeyId=<keyid>
     * sharedKey=<sharedKey_base64_encoded>
	 * serviceUrl=<base_service_url>
	 * 
	 * @param credentialsFile contains client key, id and base service url. 
	 * @throws ClientInitializationException
	 */
	public PropFileCredentialsProvider(InputStream credentialsFile) throws ClientInitializationException {
		init(credentialsFile);
	}
	
	/**
	 * The stream is not closed here; the caller keeps ownership. Missing properties are passed on
	 * as null without a check.
	 */
	protected void init(InputStream credentialsFile) throws ClientInitializationException {		
		Properties properties = new Properties();
		try {
			properties.load(credentialsFile);
			apiKey = new SharedSecretApiKey(properties.getProperty("sharedKeyId"), 
					properties.getProperty("sharedKey"));
			// Assigned only after the key is built, so a failure there leaves baseUrl unset.
			this.baseUrl = properties.getProperty("serviceUrl");
		} catch (Exception ex) {
			throw new ClientInitializationException("Failed to initialize the Credential Provider", ex);
		} 
	}
	
	protected void init(String credentialsFileName) throws ClientInitializationException {
		Properties properties = new Properties();
		InputStream input = null;
		if (credentialsFileName == null)
			credentialsFileName = defaultCredentialsFileName;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			input  =loader.getResourceAsStream(credentialsFileName);
			// A missing resource leaves input null. Properties.load then throws
			// NullPointerException, which is wrapped as ClientInitializationException.
			properties.load(input);
			
			apiKey = new SharedSecretApiKey(properties.getProperty("sharedKeyId"), properties.getProperty("sharedKey"));
			this.baseUrl = properties.getProperty("serviceUrl");
		} catch (Exception ex) {
			throw new ClientInitializationException("Failed to initialize the Credential Provider", ex);
		} finally {
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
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
		// Until a separate response key is set, the request key is returned in its place.
		if(responseApiKey == null) 
			return apiKey;
		return responseApiKey;
	}

	public void setResponseApiKey(IApiKey responseApiKey) {
		this.responseApiKey = responseApiKey;
	}
}

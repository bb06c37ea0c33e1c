package com.calnovia.clientSDK.def;

import com.calnovia.auth.def.IApiKey;

/**
 * Supplies the keys and the service URL that a client is built with.
 */
public interface ICredentialsProvider {

	/**
	 * @return the key that signs requests
	 */
	IApiKey getApiKey();

	/**
	 * @return the base URL of the service
	 */
	String getBaseUrl();

	/**
	 * @return the key that verifies responses, or null when none is needed
	 */
	IApiKey getResponseApiKey();
}

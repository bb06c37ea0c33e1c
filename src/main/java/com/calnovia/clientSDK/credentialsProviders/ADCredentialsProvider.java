/*
 * Holds a base URL and an ADCredentialsKey built from a user name and password, both replaceable
 * through setters; it offers no key for checking responses.
 */
package com.calnovia.clientSDK.credentialsProviders;

import com.calnovia.auth.def.IApiKey;
import com.calnovia.auth.impl.keys.ADCredentialsKey;
import com.calnovia.clientSDK.def.ICredentialsProvider;

/**
 * {@link ICredentialsProvider} implementation for Active Directory
 * 
 */
public class ADCredentialsProvider implements ICredentialsProvider {

	private IApiKey apiKey;
	private String baseUrl;

	public ADCredentialsProvider(String baseUrl, String userName, String password) {
		this.baseUrl = baseUrl;
		this.apiKey = new ADCredentialsKey(userName, password);
	}
	
	@Override
	public IApiKey getApiKey() {
		return apiKey;
	}

	public void setApiKey(IApiKey apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns null, so callers get no response key from this provider.
	 */
	@Override
	public IApiKey getResponseApiKey() {
		return null;
	}

}

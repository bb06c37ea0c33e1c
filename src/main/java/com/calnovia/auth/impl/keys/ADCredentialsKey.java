package com.calnovia.auth.impl.keys;

import com.calnovia.auth.def.IApiKey;

/**
 * Implementation of {@link IApiKey} holding directory credentials, sent with the Basic scheme
 */
public class ADCredentialsKey implements IApiKey {
	private final String userName;
	private final String password;

	public ADCredentialsKey(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}

package com.calnovia.auth.impl.keys;

import com.calnovia.auth.def.ITokenKey;

import java.security.Key;

/**
 * Implementation of {@link ITokenKey} holding the private key that signs JWS requests
 */
public class PrivateApiKey implements ITokenKey {
	private String id;
	private final Key key;

	public PrivateApiKey(String id, Key key) {
		this.id = id;
		this.key = key;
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
		return key;
	}

	@Override
	public byte[] applySignature(byte[] data) {
		// JWS signs with the key itself, so this is never called and always returns null.
		return null;
	}
}

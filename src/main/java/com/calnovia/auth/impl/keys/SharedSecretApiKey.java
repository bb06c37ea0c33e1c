package com.calnovia.auth.impl.keys;

import com.calnovia.auth.def.ITokenKey;
import com.calnovia.auth.impl.DigestAuthenticator;
import com.calnovia.auth.impl.MacAlgorithm;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation of {@link ITokenKey} holding a secret shared with the service
 */
public class SharedSecretApiKey implements ITokenKey {
	private String id;
	private final byte[] sharedKey;

	/**
	 * @param id the key id the service knows the secret by
	 * @param sharedKeyBase64 the secret as Base64 text
	 */
	public SharedSecretApiKey(String id, String sharedKeyBase64) {
		this.id = id;
		this.sharedKey = Base64.decodeBase64(sharedKeyBase64);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * HMAC-SHA256 of the data keyed with the secret: the first link of the Digest key chain.
	 */
	@Override
	public byte[] applySignature(byte[] data) {
		return DigestAuthenticator.sign(data, sharedKey, MacAlgorithm.HmacSHA256);
	}
}

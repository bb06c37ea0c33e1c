/*
 * Lists two HMAC algorithms, spelled as the standard Java Mac algorithm names.
 */
package com.calnovia.auth.impl;

public enum MacAlgorithm {
	HmacSHA1,
	HmacSHA256,
}

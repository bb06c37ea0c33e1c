/*
 * Stateless helpers for building signatures: SHA-256 of UTF-8 text, a keyed MAC, lower-case hex,
 * name=value joining and a default resource path. hash, toHex and the byte form of sign are
 * static, so they work without an instance, as SharedSecretApiKey uses sign. The text form of sign
 * converts to UTF-8 and calls the byte form.
 */
package com.calnovia.auth.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hashing, signing and formatting shared by the request and response authenticators.
 */
public abstract class DigestAuthenticator {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte gives two digits, high nibble first. Masking with 0xf drops the sign bits
            // of a negative byte, so (byte) 0xA5 gives "a5".
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * SHA-256 of the UTF-8 bytes of the text.
     */
    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to compute the hash: " + e.getMessage(), e);
        }
    }

    public byte[] toUtf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] sign(String data, byte[] key, MacAlgorithm algorithm) {
        return sign(toUtf8Bytes(data), key, algorithm);
    }

    public static byte[] sign(byte[] data, byte[] key, MacAlgorithm algorithm) {
        try {
            // The constant's name serves as both the MAC algorithm and the key algorithm, so it
            // must be a name Java's providers know.
            Mac mac = Mac.getInstance(algorithm.name());
            mac.init(new SecretKeySpec(key, algorithm.name()));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }

    public String createNameValuePair(String name, String value) {
        return name + "=" + value;
    }

    /**
     * A null or empty path becomes "/", so a request to the bare host signs the root path.
     */
    public String canonicalizeResourcePath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path;
    }
}

package com.calnovia.auth.util;

/**
 * Base64 encoding and decoding, as commons-codec provides them.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}

package com.calnovia.auth.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A stream over the UTF-8 bytes of a String, with mark and reset. toString() gives the String,
 * so the payload readers can take the text without reading the stream.
 */
public class StringInputStream extends ByteArrayInputStream {

	private final String string;

	public StringInputStream(String string) {
		super(string.getBytes(StandardCharsets.UTF_8));
		this.string = string;
	}

	@Override
	public String toString() {
		return string;
	}
}

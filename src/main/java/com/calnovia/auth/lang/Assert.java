package com.calnovia.auth.lang;

public final class Assert {

	private Assert() {
	}

	/**
	 * @throws IllegalArgumentException with the message when the object is null
	 */
	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}
}

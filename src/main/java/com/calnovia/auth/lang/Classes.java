/*
 * Wraps the reflective steps of loading a class by name, finding a public constructor and calling
 * it. Each one turns its failure into InstantiationException, with the class name in the message.
 */
package com.calnovia.auth.lang;

import java.lang.reflect.Constructor;

/**
 * Loads and instantiates classes by name; every failure is an {@link InstantiationException}.
 */
public final class Classes {

	private Classes() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<T> forName(String className) {
		try {
			// The cast is unchecked, so a wrong T fails only later, where the class is used.
			return (Class<T>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class named [" + className + "]", e);
		}
	}

	public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?>... argTypes) {
		try {
			return clazz.getConstructor(argTypes);
		} catch (NoSuchMethodException e) {
			throw new InstantiationException("Class [" + clazz.getName() + "] has no matching public constructor", e);
		}
	}

	public static <T> T instantiate(Constructor<T> ctor, Object... args) {
		try {
			// Any failure, including one thrown by the constructor itself, is wrapped the same
			// way.
			return ctor.newInstance(args);
		} catch (Exception e) {
			throw new InstantiationException("Unable to instantiate class [" + ctor.getDeclaringClass().getName() + "]", e);
		}
	}
}

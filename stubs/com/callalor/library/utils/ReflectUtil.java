/*
 * Stand-in for the outside library's reflection helper (stubs/): written here from its callers.
 */
package com.callalor.library.utils;

public class ReflectUtil {

	public static Class<?> getClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}

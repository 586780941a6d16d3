/*
 * Stand-in for the outside library's string helper (stubs/): written here from its callers.
 */
package com.callalor.library.utils;

public class StringUtil {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}
}

/*
 * Stand-in for the outside library's log helper (stubs/): written here from its callers.
 */
package com.callalor.library.utils;

import android.util.Log;

public class MLog {

	public static void i(String message) {
		Log.i("MLog", message);
	}
}

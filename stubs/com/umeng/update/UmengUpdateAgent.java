/*
 * Stand-in for the outside update service (stubs/): a plain stand-in that checks and finds no
 * update.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static boolean autoPopup;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check for " + context.getPackageName() + ": no update (popup "
				+ autoPopup + ")");
	}
}

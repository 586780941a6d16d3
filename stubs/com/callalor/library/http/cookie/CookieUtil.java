/*
 * Stand-in for the outside library's cookie store (stubs/): written here from its callers. Cookies
 * are kept in SharedPreferences, so they last across starts.
 */
package com.callalor.library.http.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CookieUtil {

	private final SharedPreferences preferences;

	private CookieUtil(Context context) {
		preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
	}

	public static CookieUtil getInstance(Context context) {
		return new CookieUtil(context.getApplicationContext());
	}

	/** Stored as name -> "value|expiry millis" (expiry -1: a session cookie) */
	public List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			String stored = (String) entry.getValue();
			int bar = stored.lastIndexOf('|');
			BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), stored.substring(0, bar));
			long expiry = Long.parseLong(stored.substring(bar + 1));
			if (expiry >= 0) {
				cookie.setExpiryDate(new Date(expiry));
			}
			cookies.add(cookie);
		}
		return cookies;
	}

	public void addCookie(Cookie cookie) {
		Date expiry = cookie.getExpiryDate();
		preferences.edit().putString(cookie.getName(),
				cookie.getValue() + "|" + (expiry == null ? -1 : expiry.getTime())).commit();
	}

	public void clear() {
		preferences.edit().clear().commit();
	}
}

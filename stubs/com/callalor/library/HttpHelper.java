/*
 * Stand-in for the outside library's HTTP client (stubs/): written here from its callers. GET with
 * parameters and multipart upload over HttpURLConnection; the answer is read by Gson into the given
 * type; the cookies of CookieUtil are sent and those the server sets are kept. null on any failure.
 */
package com.callalor.library;

import android.content.Context;

import com.callalor.library.http.cookie.CookieUtil;
import com.callalor.library.utils.MLog;
import com.google.gson.Gson;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HttpHelper {

	private static final String BOUNDARY = "----HttpHelperBoundary";

	private final CookieUtil cookieUtil;

	private HttpHelper(Context context) {
		cookieUtil = CookieUtil.getInstance(context);
	}

	public static HttpHelper getInstance(Context context) {
		return new HttpHelper(context);
	}

	public Object get(String url, Map<String, String> params, Type type) {
		try {
			StringBuilder query = new StringBuilder(url);
			if (params != null) {
				char separator = url.indexOf('?') < 0 ? '?' : '&';
				for (Map.Entry<String, String> param : params.entrySet()) {
					query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
					separator = '&';
				}
			}
			return read(open(query.toString()), type);
		} catch (Exception e) {
			MLog.i("GET " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * multipart/form-data: the parameters as fields, the file as the field "file"
	 */
	public Object upload(String url, Map<String, String> params, File file, String mimeType, Type type) {
		try {
			HttpURLConnection connection = open(url);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = connection.getOutputStream();
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return read(connection, type);
		} catch (Exception e) {
			MLog.i("upload to " + url + " failed: " + e);
			return null;
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : cookieUtil.getCookies()) {
			if (!cookie.isExpired(new Date())) {
				header.append(header.length() == 0 ? "" : "; ").append(cookie.getName()).append('=')
						.append(cookie.getValue());
			}
		}
		connection.setRequestProperty("Cookie", header.toString());
		return connection;
	}

	private Object read(HttpURLConnection connection, Type type) throws IOException {
		if (connection.getResponseCode() != 200) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String setCookie : header.getValue()) {
				for (HttpCookie parsed : HttpCookie.parse(setCookie)) {
					BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
					if (parsed.getMaxAge() >= 0) {
						cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000));
					}
					cookieUtil.addCookie(cookie);
				}
			}
		}
		InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			return new Gson().fromJson(reader, type);
		} finally {
			reader.close();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		in.close();
		return out.toByteArray();
	}
}

/*
 * Persists a list as one JSON array string in the cache preferences file, under a key built from a
 * type and a group id. read parses the string with the caller's Type, append merges new items onto
 * the stored array, and clear removes the key.
 */
package com.callalor.spacebuilder.core.c.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表缓存：按（类别，分组Id）存放，应用重启后仍在
 */
public class ListCache<T> {

	private final SharedPreferences preferences;

	private final String key;

	private final Gson gson = new Gson();

	public ListCache(Context context, int type, long groupId) {
		preferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
		// Type 2 with groupId 15 gives the key "2_15"; an int type holds no underscore, so
		// distinct pairs get distinct keys.
		key = type + "_" + groupId;
	}

	/**
	 * 读取缓存，没有时为空列表
	 */
	public List<T> read(Type type) {
		String json = preferences.getString(key, null);
		// type must describe List<T>, usually through a TypeToken; a missing key or a stored JSON
		// null yields an empty list.
		List<T> list = json == null ? null : gson.<List<T>>fromJson(json, type);
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * 清空缓存
	 */
	public void clear() {
		preferences.edit().remove(key).commit();
	}

	/**
	 * 追加到缓存末尾
	 */
	public void append(List<T> list) {
		String json = preferences.getString(key, null);
		// Appends at the JSON level, so stored items are not decoded again; the result is one
		// array of the old items followed by the new ones.
		JsonArray array = json == null ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
		array.addAll(gson.toJsonTree(list).getAsJsonArray());
		preferences.edit().putString(key, array.toString()).commit();
	}
}

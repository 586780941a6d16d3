/*
 * Stores the current user as JSON under one key in the user preferences file; getCurrentUser
 * returns null until setCurrentUser has run.
 */
package com.callalor.spacebuilder.core.utils;

import android.content.Context;

import com.callalor.spacebuilder.core.bean.UserBean;
import com.google.gson.Gson;

/**
 * 当前登录的用户，登录模块登录后存入
 */
public class UserContext {

	private static final String PREFERENCES = "user";

	public static UserBean getCurrentUser(Context context) {
		String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("current", null);
		return json == null ? null : new Gson().fromJson(json, UserBean.class);
	}

	public static void setCurrentUser(Context context, UserBean user) {
		// commit writes synchronously, so a read made right after returns the new user.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("current", new Gson().toJson(user)).commit();
	}
}

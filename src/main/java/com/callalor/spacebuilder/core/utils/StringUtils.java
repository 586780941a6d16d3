/*
 * Builds an intent for the detail screen only when that class exists in this build, and passes
 * both ids as extras.
 */
package com.callalor.spacebuilder.core.utils;

import android.content.Intent;

/**
 * 动态与其界面的对应
 */
public class StringUtils {

	static final String DETAIL_ACTIVITY = "com.callalor.spacebuilder.user.ui.DynamicDetailActivity";

	/**
	 * @return 打开该动态界面的 Intent，应用中没有该界面时为 null
	 */
	public static Intent match(long activityId, long userId) {
		try {
			// Loaded only to test whether it is present; the null return lets callers skip the
			// link when the user module is absent.
			Class.forName(DETAIL_ACTIVITY);
		} catch (ClassNotFoundException e) {
			return null;
		}
		return new Intent().setClassName("com.callalor.spacebuilder", DETAIL_ACTIVITY)
				.putExtra("activityId", activityId).putExtra("userId", userId);
	}
}

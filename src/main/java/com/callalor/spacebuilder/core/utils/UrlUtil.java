/*
 * Plain concatenation, so the site URL must end with a slash or the path begin with one, but not
 * both.
 */
package com.callalor.spacebuilder.core.utils;

import android.content.Context;

import com.callalor.spacebuilder.R;

/**
 * 接口地址：站点地址加上资源中的路径
 */
public class UrlUtil {

	public static String getFullUrl(Context context, int resId) {
		return context.getString(R.string.url_siteUrl) + context.getString(resId);
	}
}

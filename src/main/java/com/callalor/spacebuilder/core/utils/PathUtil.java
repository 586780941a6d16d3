/*
 * Returns directories in app-specific external storage for chat voice and picture files, creating
 * them when needed. Each path ends in a slash, so a file name can be appended directly.
 */
package com.callalor.spacebuilder.core.utils;

import android.content.Context;

import java.io.File;

/**
 * 聊天文件的存放目录（以 / 结尾，目录已存在）
 */
public class PathUtil {

	private static final PathUtil instance = new PathUtil();

	public static PathUtil getInstence() {
		return instance;
	}

	public String getChatVoicePath(Context context) {
		return dir(context, "chat/voice");
	}

	public String getChatSmallPicPath(Context context) {
		return dir(context, "chat/small");
	}

	private String dir(Context context, String name) {
		File dir = new File(context.getExternalFilesDir(null), name);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}

/*
 * Builds intents for screens inside feature modules. A disabled module throws
 * ClassNotFoundException, just like a class that cannot be found, so callers handle both cases in
 * one catch.
 */
package com.callalor.spacebuilder.core.utils;

import android.content.Context;
import android.content.Intent;

import com.callalor.spacebuilder.core.PermissionManager;
import com.callalor.spacebuilder.core.e.ModuleType;

/**
 * 打开模块界面的 Intent
 */
public class IntentUtil {

	/**
	 * 模块的主界面 .ui.（模块名）Activity
	 */
	public static Intent getModelIntent(Context context, ModuleType type) throws ClassNotFoundException {
		// For Journal this resolves to com.callalor.spacebuilder.journal.ui.JournalActivity.
		return getModelIntent(context, type, ".ui." + type.name() + "Activity");
	}

	public static Intent getModelIntent(Context context, ModuleType type, String className)
			throws ClassNotFoundException {
		return getModelIntent(context, type, className, null);
	}

	/**
	 * @param className 以 "." 开头时相对于模块的包名
	 * @throws ClassNotFoundException 模块被禁用，或应用中没有该界面
	 */
	public static Intent getModelIntent(Context context, ModuleType type, String className, Intent extras)
			throws ClassNotFoundException {
		if (!PermissionManager.getInstance(context).isModuleEnabled(type)) {
			throw new ClassNotFoundException(type + " is disabled");
		}
		if (className.startsWith(".")) {
			// A name with a leading dot gets the lower-cased module package as its prefix, e.g.
			// PostBar with .ui.X becomes com.callalor.spacebuilder.postbar.ui.X; any other name is
			// used as given.
			className = "com.callalor.spacebuilder." + type.name().toLowerCase() + className;
		}
		Intent intent = new Intent(context, Class.forName(className));
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}
}

/*
 * Tells whether a module is switched on by matching the enum constant's name against a string
 * array resource that is read once, on first use.
 */
package com.callalor.spacebuilder.core;

import android.content.Context;

import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.e.ModuleType;

import java.util.Arrays;
import java.util.List;

/**
 * 模块权限：启用的模块来自配置资源 enabled_modules
 */
public class PermissionManager {

	private static PermissionManager instance;

	private final List<String> enabledModules;

	private PermissionManager(Context context) {
		// Entries must match constant names exactly, case included: "PostBar" matches, "postbar"
		// does not.
		enabledModules = Arrays.asList(context.getResources().getStringArray(R.array.enabled_modules));
	}

	public static synchronized PermissionManager getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the long-lived singleton from holding on to an
			// activity.
			instance = new PermissionManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isModuleEnabled(ModuleType type) {
		return enabledModules.contains(type.name());
	}
}

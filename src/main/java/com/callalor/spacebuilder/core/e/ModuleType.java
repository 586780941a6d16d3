/*
 * IntentUtil and PermissionManager use the constant names as module keys and, lower-cased, as
 * package names.
 */
package com.callalor.spacebuilder.core.e;

/**
 * 模块类型，包名为 com.callalor.spacebuilder.（小写的模块名）
 */
public enum ModuleType {
	Login, User, Journal, Albums, PostBar, Search, Microblog
}

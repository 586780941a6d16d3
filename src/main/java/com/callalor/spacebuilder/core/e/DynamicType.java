/*
 * The constant names are the feed filter kinds; DynamicAdapter.setData receives one together with
 * a group id.
 */
package com.callalor.spacebuilder.core.e;

/**
 * 动态类别：所有人、我的、相互关注、其他（分组）
 */
public enum DynamicType {
	All, Mine, Each, Other
}

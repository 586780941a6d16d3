/*
 * A feed category with its id and display name, exposed through getters only.
 */
package com.callalor.spacebuilder.core.bean;

/**
 * 动态分组
 */
public class DynamicGroupBean {

	private long categoryId;

	private String categoryName;

	public long getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}
}

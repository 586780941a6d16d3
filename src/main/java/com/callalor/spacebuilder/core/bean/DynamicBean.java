/*
 * One activity-feed entry with its id, author nickname, body text and creation time, exposed
 * through getters only.
 */
package com.callalor.spacebuilder.core.bean;

/**
 * 动态
 */
public class DynamicBean {

	private long tActivityId;

	private String nickName;

	private String body;

	private String dateCreated;

	public long gettActivityId() {
		return tActivityId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getBody() {
		return body;
	}

	public String getDateCreated() {
		return dateCreated;
	}
}

/*
 * The logged-in user's id and nickname, as stored and read by UserContext.
 */
package com.callalor.spacebuilder.core.bean;

/**
 * 用户
 */
public class UserBean {

	private long userId;

	private String nickName;

	public long getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}
}

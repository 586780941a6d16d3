/*
 * Generic API response wrapper whose payload type T is chosen by each caller's TypeToken.
 */
package com.callalor.spacebuilder.core.bean;

/**
 * 接口返回的数据：是否成功、数据和数量
 */
public class MessageDataBean<T> {

	private boolean success;

	private T data;

	private int count;

	public boolean getSuccess() {
		return success;
	}

	public T getData() {
		return data;
	}

	public int getCount() {
		return count;
	}
}

/*
 * ChatService serializes these fields as the from, to and content properties of a send line.
 */
package com.callalor.spacebuilder.core.bean.chatbean;

/**
 * 发往聊天服务器的消息
 */
public class AttachMessageModel {

	private long from;

	private long to;

	private String content;

	public AttachMessageModel(long from, long to, String content) {
		this.from = from;
		this.to = to;
		this.content = content;
	}
}

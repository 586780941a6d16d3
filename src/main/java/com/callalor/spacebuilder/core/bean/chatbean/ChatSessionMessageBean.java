/*
 * One chat message; ChatAdapter compares senderUserId with the partner id and picks the row view
 * by messageType.
 */
package com.callalor.spacebuilder.core.bean.chatbean;

/**
 * 会话中的一条消息（类型 16 文字、17 图片、18 语音）
 */
public class ChatSessionMessageBean {

	private long messageId;

	private long senderUserId;

	private int messageType;

	private String body;

	public long getMessageId() {
		return messageId;
	}

	public long getSenderUserId() {
		return senderUserId;
	}

	public int getMessageType() {
		return messageType;
	}

	public String getBody() {
		return body;
	}
}

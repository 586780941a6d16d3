/*
 * Item of the server's upload reply, naming where an attachment was stored.
 */
package com.callalor.spacebuilder.core.bean;

/**
 * 上传后的附件
 */
public class AttachmentBean {

	private String attachmentPath;

	public String getAttachmentPath() {
		return attachmentPath;
	}
}

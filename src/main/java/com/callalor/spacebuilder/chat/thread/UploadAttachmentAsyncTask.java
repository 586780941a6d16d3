/*
 * Uploads one local file as a chat attachment, sending its type and recipient as form parameters,
 * and returns the server's list of stored attachments. The constructor only records the inputs,
 * and the File is built and sent in the background step. TAsyncTask delivers the listener
 * callbacks and cancels the task when there is no network.
 */
package com.callalor.spacebuilder.chat.thread;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.callalor.library.HttpHelper;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.AttachmentBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.thread.TAsyncTask;
import com.callalor.spacebuilder.core.utils.UrlUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传聊天附件（图片或语音）
 */
public class UploadAttachmentAsyncTask extends TAsyncTask<MessageDataBean<List<AttachmentBean>>> {

	private final Map<String, String> params = new HashMap<String, String>();

	/**
	 * Local file path; it is not checked here, and the File is only created when the task runs.
	 */
	private final String path;

	/**
	 * Chooses the content type: true sends image/png and false sends audio/amr, whatever the file
	 * actually contains.
	 */
	private final boolean isPicture;

	public UploadAttachmentAsyncTask(Context context, TaskListener<MessageDataBean<List<AttachmentBean>>> taskListener,
			String type, String toUserId, String path, boolean isPicture) {
		super(context, taskListener);
		params.put("type", type);
		// toUserId arrives as a string and goes into the parameters unchanged.
		params.put("toUserId", toUserId);
		this.path = path;
		this.isPicture = isPicture;
	}

	@Override
	protected MessageDataBean<List<AttachmentBean>> doInBackground(Object... arg0) {
		Type type = new TypeToken<MessageDataBean<List<AttachmentBean>>>() {
		}.getType();
		return (MessageDataBean<List<AttachmentBean>>) HttpHelper.getInstance(mContext).upload(
				UrlUtil.getFullUrl(mContext, R.string.url_Upload_chat_attachment), params, new File(path),
				isPicture ? "image/png" : "audio/amr", type);
	}
}

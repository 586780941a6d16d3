/*
 * Fetches one page of messages exchanged with a given user over HTTP GET and decodes the reply
 * into a MessageDataBean holding a message list. The constructor fixes the query parameters, and
 * TAsyncTask reports the start, the result or a cancellation when offline to the listener.
 */
package com.callalor.spacebuilder.chat.thread;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.callalor.library.HttpHelper;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.bean.chatbean.ChatSessionMessageBean;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.thread.TAsyncTask;
import com.callalor.spacebuilder.core.utils.UrlUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取与 toUserId 的会话消息（lastMessageId 之前的一页，0 为最新）
 */
public class GetSessionListAsyncTask extends TAsyncTask<MessageDataBean<List<ChatSessionMessageBean>>> {

	/**
	 * All values are stored as decimal strings; pageIndex 1, toUserId 42 and lastMessageId 0
	 * become "1", "42" and "0".
	 */
	private final Map<String, String> params = new HashMap<String, String>();

	public GetSessionListAsyncTask(Context context,
			TaskListener<MessageDataBean<List<ChatSessionMessageBean>>> taskListener, int pageIndex, long toUserId,
			long lastMessageId) {
		super(context, taskListener);
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("toUserId", String.valueOf(toUserId));
		params.put("lastMessageId", String.valueOf(lastMessageId));
	}

	@Override
	protected MessageDataBean<List<ChatSessionMessageBean>> doInBackground(Object... arg0) {
		// The anonymous TypeToken subclass keeps the full generic type, so Gson builds the list
		// elements as ChatSessionMessageBean rather than generic maps.
		Type type = new TypeToken<MessageDataBean<List<ChatSessionMessageBean>>>() {
		}.getType();
		return (MessageDataBean<List<ChatSessionMessageBean>>) HttpHelper.getInstance(mContext)
				.get(UrlUtil.getFullUrl(mContext, R.string.url_chat_session_list), params, type);
	}
}

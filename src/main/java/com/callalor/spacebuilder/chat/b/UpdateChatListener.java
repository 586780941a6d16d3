/*
 * Callback that ChatService invokes on its socket-reading thread for each incoming message, always
 * with status 0.
 */
package com.callalor.spacebuilder.chat.b;

import com.callalor.spacebuilder.core.bean.chatbean.ChatSessionMessageBean;

/**
 * 收到聊天消息时的回调
 */
public interface UpdateChatListener {

	void onUpdateChatListListener(ChatSessionMessageBean bean, int status);
}

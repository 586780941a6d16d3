/*
 * Fetches one page of a user's activity feed over HTTP in the background. The constructor packs
 * the user id, page index, type and group id into string parameters. doInBackground sends them as
 * a GET to the activities-list URL and has the reply parsed into a message bean holding a list of
 * DynamicBean.
 */
package com.callalor.spacebuilder.user.thread;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.callalor.library.HttpHelper;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.DynamicBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.e.DynamicType;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.thread.TAsyncTask;
import com.callalor.spacebuilder.core.utils.UrlUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取动态（按用户、页码、类别和分组）
 */
public class DynamicTAsyncTask extends TAsyncTask<MessageDataBean<List<DynamicBean>>> {

	private final Map<String, String> params = new HashMap<String, String>();

	public DynamicTAsyncTask(Context context, TaskListener<MessageDataBean<List<DynamicBean>>> taskListener,
			long userId, int pageIndex, DynamicType type, long groupId) {
		super(context, taskListener);
		params.put("userId", String.valueOf(userId));
		params.put("pageIndex", String.valueOf(pageIndex));
		// The enum constant's name, not its ordinal, goes into the query, so renaming a
		// DynamicType constant changes what the server receives.
		params.put("type", type.name());
		params.put("groupId", String.valueOf(groupId));
	}

	@Override
	protected MessageDataBean<List<DynamicBean>> doInBackground(Object... arg0) {
		// The anonymous TypeToken subclass keeps the full generic type, which a class literal
		// would erase, so the parser can build the nested list of beans.
		Type type = new TypeToken<MessageDataBean<List<DynamicBean>>>() {
		}.getType();
		return (MessageDataBean<List<DynamicBean>>) HttpHelper.getInstance(mContext)
				.get(UrlUtil.getFullUrl(mContext, R.string.url_user_space_activities_list), params, type);
	}
}

/*
 * Requests the feed groups, passing null as the parameter map, and hands the parsed response to
 * the listener through TAsyncTask.
 */
package com.callalor.spacebuilder.user.thread;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.callalor.library.HttpHelper;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.DynamicGroupBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.thread.TAsyncTask;
import com.callalor.spacebuilder.core.utils.UrlUtil;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 获取当前用户的动态分组
 */
public class DynamicGroupTAsyncTask extends TAsyncTask<MessageDataBean<List<DynamicGroupBean>>> {

	public DynamicGroupTAsyncTask(Context context, TaskListener<MessageDataBean<List<DynamicGroupBean>>> taskListener) {
		super(context, taskListener);
	}

	@Override
	protected MessageDataBean<List<DynamicGroupBean>> doInBackground(Object... arg0) {
		// The TypeToken keeps the nested generic type, so Gson decodes each element as a
		// DynamicGroupBean.
		Type type = new TypeToken<MessageDataBean<List<DynamicGroupBean>>>() {
		}.getType();
		return (MessageDataBean<List<DynamicGroupBean>>) HttpHelper.getInstance(mContext)
				.get(UrlUtil.getFullUrl(mContext, R.string.url_get_user_activity_group), null, type);
	}
}

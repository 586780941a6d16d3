/*
 * Fetches the recommendation list off the main thread with a GET through the shared HttpHelper,
 * using a URL built from the recommend string resource, and returns it as the task result. The
 * listener given to the constructor is passed to the base class, and onPostExecute only calls the
 * base version.
 */
package com.callalor.spacebuilder.thread;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.callalor.library.HttpHelper;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.bean.FindBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.thread.TAsyncTask;
import com.callalor.spacebuilder.core.utils.UrlUtil;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 获取推荐
 */
public class GetRecommendAsyncTask extends TAsyncTask<MessageDataBean<List<FindBean>>> {

	public GetRecommendAsyncTask(Context context, 
			TaskListener<MessageDataBean<List<FindBean>>> taskListener) {
		super(context, taskListener);
	}

	/*
	 * (non-Javadoc)
	 * @see com.callalor.spacebuilder.core.thread.TAsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected MessageDataBean<List<FindBean>>  doInBackground(Object... params) {
		// The anonymous TypeToken subclass keeps the full generic type, which erasure would
		// otherwise drop, so Gson can build MessageDataBean holding a List of FindBean.
		Type type = new TypeToken<MessageDataBean<List<FindBean>>>() {
		}.getType();
		// The helper's result is cast to the task's own result type.
		return (MessageDataBean<List<FindBean>>) HttpHelper.getInstance(mContext)
				.get(UrlUtil.getFullUrl(mContext,R.string.recommend),null,type);
	}

	/*
	 * (non-Javadoc)
	 * @see com.callalor.spacebuilder.core.thread.TAsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( MessageDataBean<List<FindBean>> result) {
		super.onPostExecute(result);
	}

}

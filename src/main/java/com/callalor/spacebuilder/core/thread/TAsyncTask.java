/*
 * Wraps AsyncTask so that every subclass reports to a TaskListener: onStart first, then onFinish
 * with the result or onStop(true) after a cancellation. Both endings close a BaseActivity's
 * loading dialog.
 */
package com.callalor.spacebuilder.core.thread;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.interfaces.TaskListener;

/**
 * 异步任务基类：开始、结束和停止时通知 TaskListener；无网络时停止
 */
public abstract class TAsyncTask<T> extends AsyncTask<Object, Integer, T> {

	protected Context mContext;

	private TaskListener<T> mListener;

	public TAsyncTask(Context context, TaskListener<T> taskListener) {
		mContext = context;
		mListener = taskListener;
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
		NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active or connected network, the task is cancelled before doInBackground begins,
		// so onCancelled runs instead of onPostExecute.
		if (info == null || !info.isConnected()) {
			cancel(true);
		}
	}

	@Override
	protected void onPostExecute(T result) {
		end();
		mListener.onFinish(result);
	}

	@Override
	protected void onCancelled() {
		end();
		mListener.onStop(true);
	}

	/**
	 * Only a BaseActivity context has a loading dialog to close; other contexts are left as they
	 * are.
	 */
	private void end() {
		if (mContext instanceof BaseActivity) {
			((BaseActivity) mContext).showLoadingLayout();
		}
	}
}

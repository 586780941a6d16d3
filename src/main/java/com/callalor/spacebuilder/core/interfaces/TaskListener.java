/*
 * TAsyncTask calls onStart before the work, then exactly one of onFinish or onStop(true).
 */
package com.callalor.spacebuilder.core.interfaces;

/**
 * 异步任务的回调
 */
public interface TaskListener<T> {

	void onStart();

	/**
	 * 任务在结束前被停止（如无网络）
	 */
	void onStop(boolean stopOperation);

	void onFinish(T result);
}

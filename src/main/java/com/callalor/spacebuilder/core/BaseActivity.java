/*
 * Base for the app's screens: after the framework's onCreate it runs five abstract setup hooks in
 * a fixed order, and subclasses supply each step. It also offers toast helpers and a single
 * reusable progress dialog, which TAsyncTask closes when a task ends.
 */
package com.callalor.spacebuilder.core;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 所有界面的基类：onCreate 依次调用 setContentView、initElement、initData、setListeners、setMoreAction
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * The same object as this, for use inside anonymous classes, where this means the inner
	 * object.
	 */
	protected BaseActivity self;

	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		// Order matters to subclasses: the layout exists before initElement runs, and setListeners
		// runs after initData.
		setContentView();
		initElement();
		initData();
		setListeners();
		setMoreAction();
	}

	protected abstract void setContentView();

	protected abstract void initElement();

	protected abstract void initData();

	protected abstract void setListeners();

	protected abstract void setMoreAction();

	public void showToastForLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void showToastForLong(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public void showToastForShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示加载对话框，任务结束时（showLoadingLayout）关闭
	 */
	public void showLoading(int resId) {
		// Created once and reused; a second call changes the message of the dialog that is already
		// showing.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
		}
		loadingDialog.setMessage(getString(resId));
		loadingDialog.show();
	}

	/**
	 * 加载结束，关闭加载对话框，露出界面
	 */
	public void showLoadingLayout() {
		// Does nothing when the dialog was never created or is already hidden.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}

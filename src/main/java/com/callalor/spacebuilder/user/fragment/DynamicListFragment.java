/*
 * Shows a pull-to-refresh list of dynamics for the user id in the activity's intent, first from a
 * local cache and then from the server. Pulling down calls refreshData, which restarts at page 1
 * and replaces both the list and the cache entry. Pulling up calls loadMoreData, which fetches the
 * next page and appends it to both. type and groupId hold the current filter, set by updateDynamic
 * and read by both pull handlers, and pageIndex holds the last page loaded. Each of the four types
 * uses the same number for ListCache when reading and when saving.
 */
package com.callalor.spacebuilder.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.bean.DynamicBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.c.a.ListCache;
import com.callalor.spacebuilder.core.e.DynamicType;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.utils.StringUtils;
import com.callalor.spacebuilder.user.R;
import com.callalor.spacebuilder.user.a.DynamicAdapter;
import com.callalor.spacebuilder.user.thread.DynamicTAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName DynamicListFragment
 * @Description 动态页面数据实现
 */

public class DynamicListFragment extends Fragment {

	/**
	 * 当前请求动态的页索引  (默认首页=1)
	 */
	int pageIndex  = 1;
	
	private long userId;
	
	long groupId;
	
	BaseActivity self; // 当前上下文

	PullToRefreshListView mListView;
	
	/**
	 * 动态类别
	 */
	DynamicType type;
	
	/**
	 * 动态列表
	 */
	List<DynamicBean> mBeans;
	
	DynamicAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		self = (BaseActivity) getActivity();
		
		View rootView = inflater.inflate(R.layout.fragment_dynamic_list, null);
		
		initView(rootView);
		
		initData();
		
		setListener();
		
		// 按动态类别读取对应的缓存
		switch (type) {
		// initData has just set type to All, so at creation this always reads the cache under 7
		// with group 0.
		case All:
			getCacheData(7, 0);
			break;
		case Mine:
			getCacheData(8, 0);
			break;
		case Each:
			getCacheData(9, 0);
			break;
		case Other:
			getCacheData(10, groupId);
			break;
		default:
			break;
		}
		
		// The server request follows the cache read, so cached items show until the fresh page
		// replaces them.
		refreshData(type, groupId);
		
		return rootView;
	}

	private void initView(View rootView) {
		mListView    = (PullToRefreshListView)rootView.findViewById(R.id.listview_dynamic_list);
	}
	
	private void initData() {
		mBeans   = new ArrayList<DynamicBean>();
		
		// Falls back to 0 when the intent carries no userId.
		userId   = self.getIntent().getLongExtra("userId", 0);
		
		// BOTH enables pulling down and pulling up, which the listener below maps to refresh and
		// load more.
		mListView.setMode(Mode.BOTH);
		
		mAdapter = new DynamicAdapter(self);
		mListView.setAdapter(mAdapter);
		
		type = DynamicType.All;
	}
	
	private void setListener() {
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData(type, groupId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMoreData(type, groupId);
			}
		});
		
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position runs one ahead of mBeans, so one is taken off: position 1
				// opens mBeans index 0. No activity starts when match returns null.
				Intent viewActivityIntent = StringUtils.match(mBeans.get(position-1).gettActivityId() , userId);
				
				if (viewActivityIntent != null) {
					startActivity(viewActivityIntent);
				}
			}
		});
	}
	
	/**
	 * Called by the host page when the user picks a filter. Stores the filter so later pulls use
	 * it, then reloads from page 1.
	 */
	public void updateDynamic(DynamicType type, long groupId) {
		this.type = type;
		this.groupId = groupId;
		refreshData(type, groupId);
	}
	
	/**
	 * 刷新动态(从新请求新数据保存)
	 * @param type 动态类别
	 * @param groupId 特定分组Id
	 */
	final void refreshData(final DynamicType type, final long groupId) {
		// Resetting first means this request always asks for page 1.
		pageIndex = 1;
		new DynamicTAsyncTask(self,new TaskListener<MessageDataBean<List<DynamicBean>>>() {
			
			@Override
			public void onStop(boolean stopOperation) {
				// Both onStop and onFinish end the refresh spinner, so it clears whether the task
				// is stopped or completes.
				mListView.onRefreshComplete();
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFinish(MessageDataBean<List<DynamicBean>> result) {
				mListView.onRefreshComplete();
				if (result != null && result.getSuccess()) {
					mBeans.clear();
					mBeans.addAll(result.getData()); 
					mAdapter.setData(mBeans, type, groupId);
					switch (type) {
					case All:
						// Passing true clears the cache entry before storing, so it holds only
						// this first page.
						saveData(result.getData(), 7, 0, true);
						break;
					case Mine:
						saveData(result.getData(), 8, 0, true);
						break;
					case Each:
						saveData(result.getData(), 9, 0, true);
						break;
					case Other:
						saveData(result.getData(), 10, groupId, true);
						break;
					}
				}
			}
		}, userId, pageIndex, type, groupId).execute();
	}
	
	
	/**
	 * 加载更多数据
	 */
	final void loadMoreData(final DynamicType type, final long groupId) {
		new DynamicTAsyncTask(self,new TaskListener<MessageDataBean<List<DynamicBean>>>() {
			
			@Override
			public void onStop(boolean stopOperation) {
				mListView.onRefreshComplete();
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFinish(MessageDataBean<List<DynamicBean>> result) {
				mListView.onRefreshComplete();
				if (result != null && result.getSuccess()) {
					// A zero count leaves pageIndex and the list unchanged, so the next pull asks
					// for the same page again.
					if (result.getCount() == 0) {
						Toast.makeText(self, R.string.noMoreData, Toast.LENGTH_SHORT).show();
					} else { // 请求数据成功
						// pageIndex advances only after a page arrives. Example: after a refresh
						// it is 1, this request asked for 2, and on success it becomes 2, so the
						// next pull asks for 3.
						pageIndex = pageIndex + 1;
						mBeans.addAll(result.getData());
						mAdapter.setData(mBeans, type, groupId);
						switch (type) {
						case All:
							saveData(result.getData(), 7, 0, false);
							break;
						case Mine:
							saveData(result.getData(), 8, 0, false);
							break;
						case Each:
							saveData(result.getData(), 9, 0, false);
							break;
						case Other:
							saveData(result.getData(), 10, groupId, false);
							break;
						}
					}
				}
			}
		},userId, pageIndex + 1, type, groupId).execute();
	}
	
	/**
	 * 获取缓存的动态
	 * @param type 动态分类
	 * @param groupId 特定分组Id
	 */
	private void getCacheData(int type, long groupId) {
		List<DynamicBean> dynamicBeans = new ArrayList<DynamicBean>();
		// The cache is built from the same number and group id that saveData uses, so a read finds
		// what was saved for that filter.
		ListCache<DynamicBean>  cache = new ListCache<DynamicBean>(self, type, groupId);
		dynamicBeans = cache.read(new TypeToken<List<DynamicBean>>(){}.getType());
		mBeans.clear();
		mBeans.addAll(dynamicBeans);
		// The adapter gets the field type, not the numeric cache type passed in as the parameter.
		mAdapter.setData(mBeans, this.type, groupId);
	}
	
	/**
	 * 保存动态
	 */
	final void saveData(List<DynamicBean> newDynamic, int type,long groupId, boolean isFirst) {
		ListCache<DynamicBean> cache = new ListCache<DynamicBean>(self, type, groupId);
		// The flag is true from refreshData and false from loadMoreData, so cache.clear() runs
		// before storing only on a refresh.
		if (isFirst) cache.clear();
		cache.append(newDynamic);
	}
}

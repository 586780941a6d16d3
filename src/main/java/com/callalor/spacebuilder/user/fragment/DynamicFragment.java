/*
 * Shows a user's dynamic feed page. The title carries the current user's nickname and a child
 * DynamicListFragment fills the body. Tapping the title opens a popup with three fixed choices
 * above the groups that getGroup loads in the background into mBeans. Each choice records itself
 * in nowActiveType, updates the title and calls updateDynamic on the child so it reloads.
 * onCreateView must create mAdapter and mBeans and add the child before the popup can open, since
 * its handlers use all three.
 */
package com.callalor.spacebuilder.user.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.bean.DynamicGroupBean;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.e.DynamicType;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.utils.UserContext;
import com.callalor.spacebuilder.user.R;
import com.callalor.spacebuilder.user.a.DynamicGroupAdapter;
import com.callalor.spacebuilder.user.thread.DynamicGroupTAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName DynamicFragment
 * @Description 动态页面容器
 */

public class DynamicFragment extends Fragment {

	/**
	 * The three fixed choices are negative so they never equal a group's index, which the popup
	 * stores in nowActiveType as 0 or more.
	 */
	private static final int TYPE_ALL  = -1; // 所有人
	
	private static final int TYPE_EACH = -2; // 相互关注
	
	private static final int TYPE_MINE = -3; // 我的
	
	BaseActivity self; // 当前上下文
	
	/**
	 * 动态列表无限滚动的Fragment
	 */
	DynamicListFragment mFragment;
	
	/**
	 * 当前选中的类别字段
	 */
	int nowActiveType = TYPE_ALL;
	
	/**
	 * 分组的Adapter
	 */
	DynamicGroupAdapter mAdapter;
	
	/**
	 * 分组数据集合
	 */
	List<DynamicGroupBean> mBeans;
	
	/**
	 * 昵称TextView
	 */
	TextView titleTextView;
	
	/**
	 * 表头总布局
	 */
	private View headerView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		self = (BaseActivity) getActivity();
		
		View rootView = inflater.inflate(R.layout.activity_user_dynamic, null);
		
		initView(rootView);
		
		initData();
		
		setListener();
		
		initTitleView(rootView);
		
		// The child is created here before groups are requested, so mFragment is set by the time
		// any popup handler calls it.
		changeFragment();
		
		getGroup();
		
		return rootView;
	}
	
	private void initView(View rootView) {
		headerView   = rootView.findViewById(R.id.layout_user_dynamic_header);
	}
	
	private void initData() {
		mAdapter = new DynamicGroupAdapter(self);
		
		mBeans   = new ArrayList<DynamicGroupBean>();
	}
	
	private void setListener() {
		
	}
	
	/**
	 * 初始化标题布局
	 */
	private void initTitleView(View view) {
		titleTextView = (TextView)view.findViewById(R.id.include_textview_title_name);
		
		titleTextView.setText(UserContext.getCurrentUser(self).getNickName());
		
		titleTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setGroupPopupWindows();
			}
		});
	}
	
	/**
	 * 切换布局为下拉刷新的Fragment进行无限滚动
	 */
	private void changeFragment() {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		
		// An already attached child is only shown again; otherwise a new one is added under the
		// tag user_dynamic. Allowing state loss lets the commit run even after the activity has
		// saved its state, though that change is then not kept in the saved state.
		if (mFragment != null && mFragment.isAdded()) {
			transaction.show(mFragment);
		} else {
			try {
				mFragment = new DynamicListFragment();
				transaction.add(R.id.layout_user_dynamic_fragment, mFragment,
						"user_dynamic");
			} catch (Fragment.InstantiationException e) {
				e.printStackTrace();
			}
		}
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * 初始化分组数据
	 */
	private void getGroup() {
		new DynamicGroupTAsyncTask(self, new TaskListener<MessageDataBean<List<DynamicGroupBean>>>() {

			@Override
			public void onStop(boolean stopOperation) {
				
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onFinish(MessageDataBean<List<DynamicGroupBean>> result) {
				// On a null or failed result the previous groups stay. On success the list is
				// replaced rather than appended, so repeated loads do not duplicate groups.
				if (result != null && result.getSuccess()) {
					mBeans.clear();
					mBeans.addAll(result.getData());
					mAdapter.setData(mBeans, nowActiveType);
				}
			}
		}).execute();
	}
	
	/**
	 * 分组弹窗(注：这里的代码有硬代码段)
	 */
	final void setGroupPopupWindows() {
		View contentView = LayoutInflater.from(self).inflate(R.layout.popupwindow_user_home, null);
		contentView.setFocusable(true);
		final int height = self.getWindowManager().getDefaultDisplay().getHeight();
		final int width  = self.getWindowManager().getDefaultDisplay().getWidth();
		final PopupWindow window = new PopupWindow(self);
		// Example: with five groups on a 1080 by 1920 screen the popup is 432 by 768. With three
		// or fewer groups it is 432 wide and as tall as its content.
		if (mBeans.size() > 3) { // 分组数据超过三个，则不适用总布局包裹高度
			window.setWidth((int) (width * 0.4));
			window.setHeight((int) (height * 0.4));
		} else {
			window.setWidth((int) (width * 0.4));
			window.setHeight(LayoutParams.WRAP_CONTENT);
		}
		window.setContentView(contentView);
		window.setFocusable(true);
		window.setBackgroundDrawable(new BitmapDrawable());
		
		// A fresh header and content view are inflated on each open, so the header is added once
		// to a new ListView each time. This local headerView hides the field of the same name.
		View headerView = LayoutInflater.from(self).inflate(R.layout.include_user_home, null);
		
		TextView allTextView    = (TextView)headerView.findViewById(R.id.textView_popupwindow_all);
		TextView dynamicTextView  = (TextView)headerView.findViewById(R.id.textView_popupwindow_dynamic);
		TextView attentionTextView = (TextView)headerView.findViewById(R.id.textView_popupwindow_pay_attention_to);
		// The group section of the header is hidden when no groups have loaded.
		headerView.findViewById(R.id.linearlayout_popupwindow_group).setVisibility(mBeans.size() > 0 ? View.VISIBLE : View.GONE);
		
		final ListView groupListView = (ListView)contentView.findViewById(R.id.listView_user_home_group);
		
		// Marks whichever fixed choice is active. When a group is active, none of the three is
		// selected.
		if (nowActiveType == TYPE_ALL) allTextView.setSelected(true);
		
		if (nowActiveType == TYPE_MINE) dynamicTextView.setSelected(true);
		
		if (nowActiveType == TYPE_EACH) attentionTextView.setSelected(true);
		
		mAdapter.setData(mBeans, nowActiveType);
		// The header row is not an item: its own views take the taps.
		groupListView.addHeaderView(headerView, null, false);
		groupListView.setAdapter(mAdapter);
		
		allTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragment.updateDynamic(DynamicType.All, 0);
				nowActiveType = TYPE_ALL;
				titleTextView.setText(UserContext.getCurrentUser(self).getNickName());
				window.dismiss();
			}
		});
		
		dynamicTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragment.updateDynamic(DynamicType.Mine, 0);
				nowActiveType = TYPE_MINE;
				titleTextView.setText(R.string.pop_dynamic);
				window.dismiss();
			}
		});
		
		attentionTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragment.updateDynamic(DynamicType.Each, 0);
				nowActiveType = TYPE_EACH;
				titleTextView.setText(R.string.pop_pay_attention_to);
				window.dismiss();
			}
		});
		groupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Drops the one header row to get an mBeans index: tapping position 1 selects
				// mBeans index 0.
				position = position - groupListView.getHeaderViewsCount();
				mAdapter.setData(mBeans, position);
				nowActiveType = position;
				
				titleTextView.setText(mBeans.get(position).getCategoryName());
				// A group is shown by asking for the All type with that group's category id, while
				// the fixed choices pass id 0.
				mFragment.updateDynamic(DynamicType.All, mBeans.get(position).getCategoryId());
				
				window.dismiss();
			}
		});
		
		// Anchors below the page header field, not the local header. It shifts right by half the
		// leftover width to centre the popup: on a 1080 wide screen, 540 minus 216 gives an offset
		// of 324.
		window.showAsDropDown(this.headerView, (int) (width / 2 - width * 0.4 / 2),0);
	}
}

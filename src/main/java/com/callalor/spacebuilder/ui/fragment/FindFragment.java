/*
 * Discovery tab with four shortcut entries, a search box and an auto-advancing banner pager of
 * recommended items. onCreateView wires the views and hides entries whose module is disabled. It
 * attaches click handlers that open the matching module's activities through IntentUtil, then
 * starts GetRecommendAsyncTask, whose result replaces the banner items. mHandler drives the banner
 * by sending itself message 0 every 5 seconds. nowIndex is shared between that loop and the page
 * listener, so a manual swipe restarts the countdown from the page the user picked.
 */
package com.callalor.spacebuilder.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalor.library.ImageHelper;
import com.callalor.library.utils.StringUtil;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.bean.BarThreadListBean;
import com.callalor.spacebuilder.bean.BlogListBean;
import com.callalor.spacebuilder.bean.FindBean;
import com.callalor.spacebuilder.bean.PhotoBean;
import com.callalor.spacebuilder.core.BaseActivity;
import com.callalor.spacebuilder.core.bean.MessageDataBean;
import com.callalor.spacebuilder.core.interfaces.TaskListener;
import com.callalor.spacebuilder.core.PermissionManager;
import com.callalor.spacebuilder.core.e.ModuleType;
import com.callalor.spacebuilder.core.utils.IntentUtil;
import com.callalor.spacebuilder.core.view.MViewPager;
import com.callalor.spacebuilder.thread.GetRecommendAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现界面
 */
public class FindFragment extends Fragment {
	/**
	 * Host activity, cast in onCreateView; every click handler and the adapter use it for context,
	 * startActivity and toasts, so the cast throws ClassCastException if the host is not a
	 * BaseActivity.
	 */
	public BaseActivity self;
	// top five function
	private LinearLayout peopLinearLayout, journalLinearLayout, albumLinearLayout, barLinearLayout;
	private View searchView;
	private TextView searchTextView;

	// view pager
	MViewPager mViewPager;
	/**
	 * Banner items built with FindBean.toBean(). After the first non-empty load the adapter's
	 * mList refers to this same list, so clearing and refilling it changes the adapter's data
	 * before notif is called.
	 */
	List<Object> mBeans;
	FindPagerAdapter mAdapter;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// Advances and wraps. With 3 items and nowIndex 2, ++nowIndex gives 3, which is >=
				// 3, so nowIndex resets to 0 and the pager scrolls back to the first page. With no
				// items it stays at 0.
				mViewPager.setCurrentItem(((++nowIndex >= mBeans.size()) ? (nowIndex = 0) : nowIndex), true);
				// Re-posts itself, so the loop keeps running until message 0 is removed.
				sendEmptyMessageDelayed(0, 5000);
			}
		}
	};
	int nowIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_fragment, null);
		self = (BaseActivity) getActivity();
		initView(view);
		initData();
		setListener();
		getData();
		// Removing any pending message first leaves exactly one banner timer queued from this
		// point, even when the view is created again.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 5000);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The banner loop runs while the view exists; onCreateView starts it again.
		mHandler.removeMessages(0);
		super.onDestroyView();
	}

	private void initView(View view) {
		mViewPager = (MViewPager) view.findViewById(R.id.tujian_viewPager);
		peopLinearLayout = (LinearLayout) view.findViewById(R.id.find_discoverPeople);
		journalLinearLayout = (LinearLayout) view.findViewById(R.id.find_discoverJournal);
		albumLinearLayout = (LinearLayout) view.findViewById(R.id.find_discoverAlbum);
		barLinearLayout = (LinearLayout) view.findViewById(R.id.find_discoverBar);
		searchView = view.findViewById(R.id.find_searchView);
		searchTextView = (TextView) view.findViewById(R.id.find_search_textView);
	}

	private void initData() {
		// Each entry is hidden when this check fails for its ModuleType value. Only the people entry
		// repeats the check on click.
		if (!PermissionManager.getInstance(self).isModuleEnabled(ModuleType.User)) {
			peopLinearLayout.setVisibility(View.GONE);
		}

		if (!PermissionManager.getInstance(self).isModuleEnabled(ModuleType.Journal)) {
			journalLinearLayout.setVisibility(View.GONE);
		}

		if (!PermissionManager.getInstance(self).isModuleEnabled(ModuleType.Albums)) {
			albumLinearLayout.setVisibility(View.GONE);
		}

		if (!PermissionManager.getInstance(self).isModuleEnabled(ModuleType.PostBar)) {
			barLinearLayout.setVisibility(View.GONE);
		}
		// The list starts empty, so the pager shows no pages until getData delivers items.
		mBeans = new ArrayList<Object>();
		mAdapter = new FindPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(nowIndex);
	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new MViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Records the page so the next tick advances from here, and restarts the 5 second
				// wait so a swipe is not followed at once by an automatic move.
				nowIndex = position;
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, 5000);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		peopLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到发现用户
				if (PermissionManager.getInstance(self).isModuleEnabled(ModuleType.User)) {
					try {
						// The third argument names the activity inside the module. A
						// ClassNotFoundException from IntentUtil is shown as a long toast instead
						// of propagating.
						self.startActivity(IntentUtil.getModelIntent(self, ModuleType.User, ".ui.RecommendedPeopleActivity"));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						self.showToastForLong("模块不存在，或者已禁用");
					}
				}
			}
		});

		journalLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到推荐日志
				try {
					self.startActivity(IntentUtil.getModelIntent(self, ModuleType.Journal, ".ui.RecommendBlogsActivity"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					self.showToastForLong("模块不存在，或者已禁用");
				}
			}
		});

		albumLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到发现相簿
				try {
					self.startActivity(IntentUtil.getModelIntent(self, ModuleType.Albums, ".ui.RecommendedAlbumsActivity"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					self.showToastForLong("模块不存在，或者已禁用");
				}
			}
		});

		barLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转到发现贴吧
				try {
					self.startActivity(IntentUtil.getModelIntent(self, ModuleType.PostBar, ".ui.DiscoverActivity"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					self.showToastForLong("模块不存在，或者已禁用");
				}
			}
		});

		searchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The search box and its text label both open the Search module's search
					// activity, and neither is hidden by a module check.
					self.startActivity(IntentUtil.getModelIntent(self, ModuleType.Search, "com.callalor.spacebuilder.search.ui.SearchActivity"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					self.showToastForLong("模块不存在，或者已禁用");
				}
			}
		});
		searchTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					self.startActivity(IntentUtil.getModelIntent(self, ModuleType.Search, ".ui.SearchActivity"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					self.showToastForLong("模块不存在，或者已禁用");
				}
			}
		});
	}

	private void getData() {
		GetRecommendAsyncTask grt = new GetRecommendAsyncTask(self, new TaskListener<MessageDataBean<List<FindBean>>>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onStop(boolean stopOperation) {
			}

			@Override
			public void onFinish(MessageDataBean<List<FindBean>> result) {
				if (result != null && result.getSuccess()) {
					// A failed call or an empty list leaves the pager's current items untouched.
					List<FindBean> been = result.getData();
					if (been != null && been.size() > 0) {
						// Replaces rather than appends, so each successful load shows only the
						// latest recommendations.
						mBeans.clear();
						for (FindBean bean : been) {
							mBeans.add(bean.toBean());
						}
						// notif stores this list reference in the adapter and calls
						// notifyDataSetChanged, so getCount and the pages follow the new size.
						mAdapter.notif(mBeans);
					}
				}
			}
		});
		grt.execute();
	}

	class FindPagerAdapter extends PagerAdapter {
		/**
		 * Starts as its own empty list, so getCount returns 0 before notif is first called.
		 */
		List<Object> mList = new ArrayList<Object>();

		public void notif(List<Object> data) {
			mList = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page key is the inflated view itself, as returned by instantiateItem, so
			// identity is the match test.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(self).inflate(R.layout.find_viewpager_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.find_viewPagerItem);
			// Stays empty for any item type other than the three checked below, and then no image
			// load is started.
			String imageURl = "";
			if (mList.get(position) instanceof BlogListBean) {
				imageURl = ((BlogListBean) mList.get(position)).getFeaturedImageForRecommend();
			}
			if (mList.get(position) instanceof BarThreadListBean) {
				imageURl = ((BarThreadListBean) mList.get(position)).getFeaturedImageForRecommend();
			}
			if (mList.get(position) instanceof PhotoBean) {
				imageURl = ((PhotoBean) mList.get(position)).getPhotoPath();
			}
			if (!StringUtil.isNullOrEmpty(imageURl)) {
				ImageHelper.getInstance(self).loadBitmap(true, imageURl, imageView, CompressFormat.JPEG);
			}

			container.addView(view);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The item is looked up by the captured position when the click happens, so it
					// reflects whatever mList holds at that moment.
					Object object = mList.get(position);
					if (object instanceof BarThreadListBean) {

					} else if (object instanceof BlogListBean) {
						try {
							self.startActivity(IntentUtil.getModelIntent(self, ModuleType.Journal, ".ui.JournalDetailActivity", new Intent().putExtra("journalId", ((BlogListBean) object).getId())));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							self.showToastForLong("模块不存在，或者已禁用");
						}
					} else if (object instanceof PhotoBean) {
						try {
							self.startActivity(IntentUtil.getModelIntent(self, ModuleType.Albums, ".ui.PhotoDetailActivity", new Intent().putExtra("photoId", ((PhotoBean) object).getId())));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							self.showToastForLong("模块不存在，或者已禁用");
						}
					}
				}
			});
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view added in instantiateItem, which is the object passed here.
			container.removeView((View) object);
		}
	}
}

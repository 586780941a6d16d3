/*
 * Exercises the user feed inside HomeActivity. DynamicFragment owns the title and the group popup,
 * and its child DynamicListFragment holds the beans, the adapter and the pull list. open() builds
 * the activity and reads both fragments back, so each test signs in first and calls open() before
 * touching feed or list. The tests page through the feed with pulls and check the ListCache for
 * type 7 and group 0. They also replace the list with a pull from the top and check that the
 * popup's dynamic, group and pay-attention entries filter the authors, and that the chosen filter
 * survives later pulls.
 */
package com.callalor.spacebuilder.user.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.callalor.spacebuilder.Site;
import com.callalor.spacebuilder.core.bean.DynamicBean;
import com.callalor.spacebuilder.core.c.a.ListCache;
import com.callalor.spacebuilder.core.e.DynamicType;
import com.callalor.spacebuilder.ui.HomeActivity;
import com.callalor.spacebuilder.user.R;
import com.google.gson.reflect.TypeToken;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The feed, its title and groups */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicFragmentTest {

	HomeActivity home;

	DynamicFragment feed;

	DynamicListFragment list;

	@Before
	public void signIn() throws Exception {
		Site.signIn(1);
	}

	void open() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Lets queued main-thread work, such as the fragment transactions HomeActivity starts, run
		// so that the tag lookup below finds DynamicFragment.
		shadowOf(Looper.getMainLooper()).idle();
		feed = (DynamicFragment) home.getSupportFragmentManager().findFragmentByTag(DynamicFragment.class.getName());
		list = feed.mFragment;
	}

	/**
	 * Joins the distinct nick names in order of first appearance: authors 小明, 老王, 小明, 小红 give
	 * "小明老王小红". The duplicate check is indexOf on the string built so far, so a name contained in
	 * an earlier one is also skipped.
	 */
	static String authors(List<DynamicBean> beans) {
		StringBuilder authors = new StringBuilder();
		for (DynamicBean bean : beans) {
			if (authors.indexOf(bean.getNickName()) < 0) {
				authors.append(bean.getNickName());
			}
		}
		return authors.toString();
	}

	/**
	 * Reads back what ListCache stored for this type and group. The anonymous TypeToken subclass
	 * carries the generic List<DynamicBean> type through to Gson.
	 */
	List<DynamicBean> cache(int type, long groupId) {
		return new ListCache<DynamicBean>(home, type, groupId).read(new TypeToken<List<DynamicBean>>() {
		}.getType());
	}

	@Test
	public void feedPagesAndKeepsItsCache() throws Exception {
		open();
		Site.waitFor(() -> list.mBeans.size() == 10);
		assertEquals("明天见", list.mBeans.get(0).getBody());
		// Negative distances page on and positive ones reload from the top, as the counts show:
		// 10, then 20, then 25 make two full pages of ten and a last page of five.
		Site.pull(list.mListView, -300);
		Site.waitFor(() -> list.mBeans.size() == 20);
		Site.pull(list.mListView, -300);
		Site.waitFor(() -> list.mBeans.size() == 25);
		// The cache holds all 25 loaded beans, not only the last page.
		assertEquals(25, cache(7, 0).size());
		Site.pull(list.mListView, -300);
		// A pull past the last page only raises the no-more-data toast and leaves the 25 beans in
		// place.
		Site.waitFor(() -> home.getString(R.string.noMoreData).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(25, list.mBeans.size());

		// a tap gives the activity's id to StringUtils.match: the app has no such screen
		list.mListView.getRefreshableView().performItemClick(null, 1, 1);
		assertNull(shadowOf(home).getNextStartedActivity());

		// the next start shows the cached list at once (here with no network to replace it)
		ConnectivityManager connectivity = (ConnectivityManager) Site.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// open() rebuilds the activity and reassigns home, feed and list, so the assertion reads
		// the new fragment's list.
		open();
		// There is no wait here: with no network the 25 beans can only come from the cache, and
		// they are present as soon as open() returns.
		assertEquals(25, list.mBeans.size());
	}

	@Test
	public void pullDownReplacesListAndCache() throws Exception {
		open();
		Site.waitFor(() -> list.mBeans.size() == 10);
		Site.pull(list.mListView, -300);
		Site.waitFor(() -> list.mBeans.size() == 20);
		// A positive distance replaces the 20 beans with a fresh first page of 10, and the cache
		// shrinks to match.
		Site.pull(list.mListView, 300);
		Site.waitFor(() -> list.mBeans.size() == 10);
		assertEquals(10, cache(7, 0).size());
	}

	@Test
	public void titleAndGroupsFilterTheFeedAcrossPulls() throws Exception {
		open();
		assertEquals("小明", feed.titleTextView.getText().toString());
		// feed.mBeans holds the two groups offered in the popup, kept apart from the ten dynamics
		// in list.mBeans.
		Site.waitFor(() -> feed.mBeans.size() == 2 && list.mBeans.size() == 10);
		assertEquals("小明老王小红", authors(list.mBeans));

		feed.titleTextView.performClick();
		PopupWindow popup = shadowOf(Site.app()).getLatestPopupWindow();
		ListView groups = (ListView) popup.getContentView().findViewById(R.id.listView_user_home_group);
		// The popup's first row is a header holding the dynamic and pay-attention entries. It is
		// built straight from the adapter, so its entries can be clicked without laying out the
		// list.
		View header = groups.getAdapter().getView(0, null, groups);
		header.findViewById(R.id.textView_popupwindow_dynamic).performClick();
		assertEquals(home.getString(R.string.pop_dynamic), feed.titleTextView.getText().toString());
		// Choosing the dynamic entry keeps only 小明's items, nine of them.
		Site.waitFor(() -> authors(list.mBeans).equals("小明") && list.mBeans.size() == 9);

		feed.titleTextView.performClick();
		groups = (ListView) shadowOf(Site.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView_user_home_group);
		// a tap on the header's group label, between its entries, chooses nothing
		shadowOf(Looper.getMainLooper()).idle();
		View label = groups.getChildAt(0).findViewById(R.id.linearlayout_popupwindow_group);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down and an up with the same timestamp at x 10 and the label's vertical centre
			// form a tap on the label row itself, not on one of the header's entries.
			groups.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, label.getTop() + label.getHeight() / 2, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(home.getString(R.string.pop_dynamic), feed.titleTextView.getText().toString());
		// Position 2 is the second group because position 0 is the header row.
		groups.performItemClick(null, 2, 2); // the second group, 朋友: 老王
		assertEquals("朋友", feed.titleTextView.getText().toString());
		Site.waitFor(() -> authors(list.mBeans).equals("老王"));
		// Choosing a group leaves the list's type at All, so the author filter comes from the
		// group.
		assertEquals(DynamicType.All, list.type);

		// later pulls keep the chosen group
		list.mBeans.clear();
		list.mAdapter.notifyDataSetChanged();
		Site.pull(list.mListView, 300);
		Site.waitFor(() -> !list.mBeans.isEmpty());
		assertEquals("老王", authors(list.mBeans));
		// The reset makes only a toast raised by this pull satisfy the wait.
		ShadowToast.reset();
		Site.pull(list.mListView, -300);
		Site.waitFor(() -> home.getString(R.string.noMoreData).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("老王", authors(list.mBeans));

		feed.titleTextView.performClick();
		groups = (ListView) shadowOf(Site.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView_user_home_group);
		// The pay-attention entry of the same header narrows the list to 小红's items.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.textView_popupwindow_pay_attention_to).performClick();
		assertEquals(home.getString(R.string.pop_pay_attention_to), feed.titleTextView.getText().toString());
		Site.waitFor(() -> authors(list.mBeans).equals("小红"));
	}
}

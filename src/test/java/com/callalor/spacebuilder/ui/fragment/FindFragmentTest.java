/*
 * Drives the find page of HomeActivity under Robolectric. Each test signs in through Site, builds
 * the activity, taps the find tab and looks up the FindFragment by its class-name tag. The banner
 * test checks that recommendations of three kinds fill a five-page adapter. It then checks that
 * the pager moves one page per five seconds of main-looper time, restarts that timer on a manual
 * page change, wraps from the last page to the first, and leaves no loop message queued once the
 * fragment is removed. The other tests check what taps on the banner and the journal entry do, and
 * that with no active network the pager stays empty.
 */
package com.callalor.spacebuilder.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.Site;
import com.callalor.spacebuilder.bean.BarThreadListBean;
import com.callalor.spacebuilder.bean.BlogListBean;
import com.callalor.spacebuilder.bean.PhotoBean;
import com.callalor.spacebuilder.ui.HomeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The find page */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindFragmentTest {

	HomeActivity home;

	@Before
	public void signIn() throws Exception {
		Site.signIn(1);
	}

	FindFragment open() {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// before the find tab is clicked.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.find).performClick();
		// Runs the main-thread work queued by the click, such as the fragment transaction, so that
		// findFragmentByTag can see the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return (FindFragment) home.getSupportFragmentManager().findFragmentByTag(FindFragment.class.getName());
	}


	@Test
	public void recommendationsFillTheBannerWhichMovesOnAndSwipes() throws Exception {
		final FindFragment find = open();
		Site.waitFor(() -> find.mAdapter.getCount() == 5);
		assertTrue(find.mBeans.get(0) instanceof BlogListBean);
		assertTrue(find.mBeans.get(1) instanceof BarThreadListBean);
		assertTrue(find.mBeans.get(2) instanceof PhotoBean);
		// Waits until the first page's ImageView holds a decoded bitmap, so the timing checks
		// below start with the banner loaded.
		Site.waitFor(() -> ((ImageView) find.mViewPager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		// Five seconds of looper time lets exactly one automatic advance fire, taking the pager
		// from page 0 to page 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, find.mViewPager.getCurrentItem());
		// a swipe restarts the countdown, and the pages from the fourth on are built
		find.mViewPager.setCurrentItem(3);
		// 4.9 s after the jump to page 3 the pager has not moved, and after 0.2 s more (5.1 s in
		// all) it has, so the five seconds count from the manual change and not from the previous
		// automatic advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(3, find.mViewPager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(4, find.mViewPager.getCurrentItem());
		// Building the later pages does not change the count, which stays at 5.
		assertEquals(find.mAdapter.getCount(), 5);
		// after the last page the first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, find.mViewPager.getCurrentItem());

		// the loop ends with the fragment's view
		home.getSupportFragmentManager().beginTransaction().remove(find).commitNow();
		// The loop is observed through message code 0 on the fragment's handler; none may remain
		// queued after the removal.
		assertFalse(find.mHandler.hasMessages(0));
	}

	@Test
	public void tapsOpenModuleScreensOrToast() throws Exception {
		final FindFragment find = open();
		Site.waitFor(() -> find.mAdapter.getCount() == 5);
		assertEquals(View.VISIBLE, home.findViewById(R.id.find_discoverJournal).getVisibility());
		home.findViewById(R.id.find_discoverJournal).performClick();
		// The journal shortcut is shown, but tapping it only raises the module-missing-or-disabled
		// toast.
		assertEquals("模块不存在，或者已禁用", ShadowToast.getTextOfLatestToast());

		// Clearing the toast record lets the next assertNull tell a silent tap apart from the
		// toast raised earlier.
		ShadowToast.reset();
		find.mViewPager.getChildAt(1).performClick(); // the bar thread: no screen
		assertNull(ShadowToast.getTextOfLatestToast());
		find.mViewPager.getChildAt(0).performClick(); // the journal
		assertEquals("模块不存在，或者已禁用", ShadowToast.getTextOfLatestToast());
		// Neither banner tap started an activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkThePagerStaysAsItWas() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) Site.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the device looks offline, so the fragment's load has nothing
		// to fill the pager with.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		FindFragment find = open();
		// The real sleep gives background threads time to finish. The idle covers more than one
		// five-second advance, so a late load or a moving pager would both show up in the
		// assertions.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, find.mAdapter.getCount());
		assertEquals(0, find.mViewPager.getCurrentItem());
	}
}

/*
 * Tests HomeActivity after signing user 1 in. start builds a fresh screen and drains the main
 * looper so posted work runs before any assertion. The tests cover tab fragments shown and hidden
 * by tag, the publish menu built from PermissionManager's enabled modules, and the update check
 * switched by the "setting" preferences. They also cover the two-press back exit and whether it
 * stops the chat service, and IntentUtil's class-name resolution.
 */
package com.callalor.spacebuilder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.Site;
import com.callalor.spacebuilder.chat.service.ChatService;
import com.callalor.spacebuilder.core.PermissionManager;
import com.callalor.spacebuilder.core.e.ModuleType;
import com.callalor.spacebuilder.core.utils.IntentUtil;
import com.callalor.spacebuilder.ui.fragment.FindFragment;
import com.callalor.spacebuilder.user.fragment.DynamicFragment;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's tabs, publish menu, update check and exit */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

	HomeActivity home;

	@Before
	public void signIn() throws Exception {
		Site.signIn(1);
	}

	/**
	 * Each call builds a new activity, so a test calling it twice sees two onCreate runs.
	 */
	HomeActivity start() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void tabsSwitchFragmentsKeptAndHidden() {
		FragmentManager fragments = start().getSupportFragmentManager();
		// Fragments are tagged with their class names; the dynamic tab is added and visible from
		// the start.
		Fragment dynamic = fragments.findFragmentByTag(DynamicFragment.class.getName());
		assertTrue(dynamic.isAdded() && !dynamic.isHidden());

		home.findViewById(R.id.find).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment find = fragments.findFragmentByTag(FindFragment.class.getName());
		assertTrue(find.isAdded() && !find.isHidden());
		assertTrue(dynamic.isHidden());
		assertTrue(home.findViewById(R.id.find).isSelected());
		assertFalse(home.findViewById(R.id.dynamic).isSelected());

		// the message tab's class is not in the app: its tab stays empty
		home.findViewById(R.id.message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(find.isHidden());
		// Only the two fragments created so far exist; the message tab added none.
		assertEquals(2, fragments.getFragments().size());

		home.findViewById(R.id.dynamic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Coming back to a tab reuses the same fragment instance rather than creating another.
		assertSame(dynamic, fragments.findFragmentByTag(DynamicFragment.class.getName()));
		assertFalse(dynamic.isHidden());
	}

	@Test
	public void publishMenuHasThreeSlotsAndCatchesAbsentModules() {
		start().sendMenuOverlay.performClick();
		LinearLayout menu = home.sendMenuOverlay.getButtonMenu();
		assertTrue(menu.isShown());
		assertEquals("发微博", ((Button) menu.getChildAt(0)).getText());
		assertEquals("发日志", ((Button) menu.getChildAt(1)).getText());
		assertEquals("发照片", ((Button) menu.getChildAt(2)).getText());
		// The overlay button is 20% of the screen width, e.g. 216 px on a 1080 px wide display.
		int size = (int) (0.2f * home.getResources().getDisplayMetrics().widthPixels);
		assertEquals(size, home.sendMenuOverlay.getLayoutParams().width);

		menu.getChildAt(0).performClick();
		assertFalse(menu.isShown());
		// Tapping a slot hides the menu, and no activity is started for it.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void twoSlotMenuOpensNothingForAnAbsentScreen() throws Exception {
		// Reflection edits the private module list of the PermissionManager singleton; that list
		// outlives this test, so the finally block restores the entry.
		Field field = PermissionManager.class.getDeclaredField("enabledModules");
		field.setAccessible(true);
		List<String> modules = (List<String>) field.get(PermissionManager.getInstance(Site.app()));
		int microblog = modules.indexOf("Microblog");
		// Overwriting instead of removing keeps the other entries at their positions.
		modules.set(microblog, "-"); // Microblog switched off
		try {
			start().sendMenuOverlay.performClick();
			LinearLayout menu = home.sendMenuOverlay.getButtonMenu();
			assertEquals("发日志", ((Button) menu.getChildAt(0)).getText());
			menu.getChildAt(0).performClick();
			assertFalse(menu.isShown());
			assertNull(shadowOf(home).getNextStartedActivity());
		} finally {
			modules.set(microblog, "Microblog");
		}
	}

	@Test
	public void updateCheckUnlessTurnedOff() {
		start();
		// A start logs one entry under this tag when it checks for updates; with the preference
		// off a second start adds none, so the count stays 1.
		assertEquals(1, ShadowLog.getLogsForTag("UmengUpdateAgent").size());
		Site.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("isCheckVersions", false).commit();
		start();
		assertEquals(1, ShadowLog.getLogsForTag("UmengUpdateAgent").size());
	}

	@Test
	public void twoBacksWithinTwoSecondsExit() throws InterruptedException {
		start().onBackPressed();
		assertEquals("再按一次,退出程序", ShadowToast.getTextOfLatestToast());
		// Waiting past two seconds makes the next press count as a first press again, so only the
		// third press finishes.
		Thread.sleep(2100);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		// This exit stops no service; compare exitWithoutPushLogsOutOfChat, where push is turned
		// off.
		assertNull(shadowOf(Site.app()).getNextStoppedService());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertNull(shadowOf(Site.app()).getNextStoppedService());
	}

	@Test
	public void exitWithoutPushLogsOutOfChat() throws Exception {
		Site.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("isMessagePush", false).commit();
		// The service is started through the app and built by startServices, so it exists before
		// the exit.
		Site.app().startService(new Intent(Site.app(), ChatService.class));
		Site.startServices();
		start().onBackPressed();
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertEquals(ChatService.class.getName(), shadowOf(Site.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void intentUtilResolvesRelativeAndFullNamesAndThrowsForAbsentScreens() throws Exception {
		// A name starting with a dot is resolved within the module's package, and the extras of
		// the given intent are copied onto the result.
		Intent relative = IntentUtil.getModelIntent(Site.app(), ModuleType.User, ".fragment.DynamicFragment",
				new Intent().putExtra("k", 7L));
		assertEquals(DynamicFragment.class.getName(), relative.getComponent().getClassName());
		assertEquals(7L, relative.getLongExtra("k", 0));
		// A full class name is used as given.
		assertNotNull(IntentUtil.getModelIntent(Site.app(), ModuleType.Search, HomeActivity.class.getName()));
		try {
			// With no name, the module's default screen is resolved; when that class cannot be
			// loaded, the call throws ClassNotFoundException naming it.
			IntentUtil.getModelIntent(Site.app(), ModuleType.Login);
			fail();
		} catch (ClassNotFoundException expected) {
			assertTrue(expected.getMessage().contains("login.ui.LoginActivity"));
		}
	}
}

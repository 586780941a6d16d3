/*
 * Checks where the splash screen leads. start builds it and moves the fake clock 1.5 s so its
 * delayed decision runs. The shadow application's recorded intents then show whether it opened
 * HomeActivity, started or stopped ChatService, or showed a toast.
 */
package com.callalor.spacebuilder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.callalor.library.http.cookie.CookieUtil;
import com.callalor.spacebuilder.Site;
import com.callalor.spacebuilder.chat.service.ChatService;

import java.time.Duration;
import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The splash's decision */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeActivityTest {

	/**
	 * The queues of started and stopped activities and services that each test reads come from
	 * this shadow.
	 */
	ShadowApplication app = shadowOf(Site.app());

	ActivityController<WelcomeActivity> start() {
		ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return splash;
	}

	@Test
	public void signedInOpensHomeAndStartsChat() throws Exception {
		Site.signIn(1);
		WelcomeActivity splash = start().get();
		assertEquals(ChatService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// Signed in, the splash starts the chat service, opens home and finishes itself.
		assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void signedOutClearsAndToastsTheAbsentLogin() {
		WelcomeActivity splash = start().get();
		// Signed out, the splash shows the toast, stops the chat service, opens nothing and stays
		// open.
		assertEquals("模块不存在，或者已禁用", ShadowToast.getTextOfLatestToast());
		assertEquals(ChatService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertNull(app.getNextStartedActivity());
		assertTrue(!splash.isFinishing());
	}

	@Test
	public void expiredCookieIsClearedAsSignedOut() {
		CookieUtil cookies = CookieUtil.getInstance(Site.app());
		BasicClientCookie cookie = new BasicClientCookie(".ASPXAUTH", "old");
		// An auth cookie that expired a second ago counts as signed out, and every cookie is
		// cleared, the unrelated one too.
		cookie.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
		cookies.addCookie(cookie);
		cookies.addCookie(new BasicClientCookie("other", "x"));
		start();
		assertTrue(cookies.getCookies().isEmpty());
		assertNull(app.getNextStartedActivity());
		assertEquals("模块不存在，或者已禁用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backCancelsTheJump() throws Exception {
		Site.signIn(1);
		ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Back is pressed before the delay ends, so even after 3 s nothing has been started.
		splash.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(app.getNextStartedActivity());
		assertNull(app.getNextStartedService());
	}

	@Test
	public void loginResultOkOpensHome() {
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Request code 1 with RESULT_OK opens home and finishes the splash without the delay.
		splash.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}

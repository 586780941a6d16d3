package com.callalor.spacebuilder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.callalor.library.http.cookie.CookieUtil;
import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.core.bean.UserBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.SignIn;
import standin.SiteServer;

/** Test helpers: the stand-in server, sign-in, waiting for the app's background work, the services it starts, pulls. */
public final class Site {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the chat server's address of the app's settings */
	public static String[] chatServer() {
		return app().getString(R.string.chat_server).split(":");
	}

	/** starts the stand-in server where the app's settings point, and signs the user in */
	public static UserBean signIn(long userId) throws Exception {
		SiteServer.start(Uri.parse(app().getString(R.string.url_siteUrl)).getPort(), Integer.parseInt(chatServer()[1]));
		CookieUtil.getInstance(app()).clear();
		return SignIn.signIn(app(), userId);
	}

	/** runs the main looper until the condition holds (background tasks run on real threads) */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** creates and starts the services that were asked for, as the system would */
	public static void startServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1);
		}
	}

	/** a drag on the list: down at its top (a pull down), or up at its end (a pull up) */
	public static void pull(PullToRefreshListView view, int dy) {
		ListView listView = view.getRefreshableView();
		listView.setSelection(dy < 0 ? listView.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		int y = 200;
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dy / 2 },
				{ MotionEvent.ACTION_MOVE, dy }, { MotionEvent.ACTION_UP, dy } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 50, y + step[1], 0));
		}
	}
}

/*
 * Runs the app without a device under Robolectric as a command-line program. main stores its
 * arguments in a system property and runs the single test method through JUnit. That method starts
 * the local site and chat servers, optionally signs a user in and launches the first screen, then
 * loops: it advances the main looper while host plays the system's part with the shared stack and
 * services. print reports each screen reached as its visible texts and a PNG of its decor view.
 */
package com.callalor.spacebuilder.start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalor.spacebuilder.R;
import com.callalor.spacebuilder.chat.ui.ChatActivity;
import com.callalor.spacebuilder.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import standin.SignIn;
import standin.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: starts the stand-in server, signs a user in (unless --signed-out), launches
 * WelcomeActivity (or, with --chat TOUSERID AVATAR, ChatActivity) as the launcher would, starts the
 * services the app starts, lets the clock run, and prints each screen it reaches and saves it as a
 * PNG under target/screens. Options: --user N (the user signed in, 1 by default), --seconds N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

	/** a system property, for the runner loads this class again in its sandbox */
	static final String[] options = System.getProperty("host.args", "").trim().split("\\s+");

	/**
	 * The exit code is 0 only when the JUnit run succeeded, so a script can tell a run that failed
	 * in a screen from a clean one.
	 */
	public static void main(String[] args) {
		System.setProperty("host.args", String.join(" ", args));
		System.exit(new JUnitCore().run(Host.class).wasSuccessful() ? 0 : 1);
	}

	/**
	 * Returns the token after name, an empty string when name is the last token, or fallback when
	 * name is absent. With args "--user 3 --signed-out", option("--user", "1") gives "3",
	 * option("--signed-out", null) gives "" and option("--chat", null) gives null. With no args,
	 * options is [""] and every lookup falls back.
	 */
	static String option(String name, String fallback) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(name)) {
				return i + 1 < options.length ? options[i + 1] : "";
			}
		}
		return fallback;
	}

	/**
	 * Back stack of screens with the visible one at the head, since push and peek both work on the
	 * first element.
	 */
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	/**
	 * Keyed by class name, so a second start of the same service reuses the created instance and
	 * only delivers another startCommand.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	int screens;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Uri site = Uri.parse(app.getString(R.string.url_siteUrl));
		// The chat port is the part after the colon of the chat_server setting, e.g. "host:9000"
		// gives 9000.
		SiteServer.start(site.getPort(), Integer.parseInt(app.getString(R.string.chat_server).split(":")[1]));
		// Only the presence of --signed-out matters, because option returns "" rather than null
		// when the flag has no value.
		if (option("--signed-out", null) == null) {
			long userId = Long.parseLong(option("--user", "1"));
			System.out.println("signed in: " + SignIn.signIn(app, userId).getNickName() + " (" + userId + ")");
		}
		Intent intent;
		if (option("--chat", null) != null) {
			// The avatar is taken from the last token, so --chat must be given last, as "--chat 2
			// AVATAR".
			intent = new Intent(app, ChatActivity.class).putExtra("toUserId", Long.parseLong(option("--chat", "0")))
					.putExtra("otherUserAvatar", options[options.length - 1]);
		} else {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
		}
		// The class is loaded by the name the intent resolved to, so either branch builds
		// whichever screen its intent names; setup takes it through create, start and resume.
		stack.push(Robolectric.buildActivity(WelcomeActivity.class.getClassLoader()
				.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
		print(stack.peek().get());
		int toasts = 0;
		// Wall-clock deadline of 8 seconds by default; the loop also ends early once every screen
		// has finished.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(option("--seconds", "8"));
		while (System.currentTimeMillis() < end && !stack.isEmpty()) {
			// Moves the looper's clock 100 ms, then sleeps 50 ms of real time so that work on real
			// background threads can progress before host inspects what was started.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			host(app);
			// Toasts are counted rather than reset, so each new one prints once; if several appear
			// in one round, only the latest text prints.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
		if (!stack.isEmpty()) {
			print(stack.peek().get());
		}
	}

	/** what the system does: starts the services and activities asked for, and drops finished screens */
	void host(Application app) throws Exception {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			}
			services.get(name).startCommand(0, 1);
		}
		while ((intent = shadow.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		boolean changed = false;
		while ((intent = shadow.getNextStartedActivity()) != null) {
			// An implicit intent, such as a camera or browser action, has no component to build
			// here, so it is reported and skipped.
			if (intent.getComponent() == null) {
				System.out.println("(the host has no screen for " + intent + ")");
				continue;
			}
			// The current top is paused and stopped before the new screen is pushed over it.
			stack.peek().pause().stop();
			stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup());
			changed = true;
		}
		// Iterates over a copy because finished controllers are removed from the deque inside the
		// loop.
		for (ActivityController<? extends Activity> controller : stack.toArray(new ActivityController<?>[0])) {
			if (controller.get().isFinishing()) {
				// The screen beneath is restarted and resumed only when the finished one was on
				// top; a finished screen lower down is just destroyed.
				boolean top = controller == stack.peek();
				stack.remove(controller);
				controller.pause().stop().destroy();
				if (top && !stack.isEmpty()) {
					stack.peek().start().resume();
				}
				changed = true;
			}
		}
		if (changed && !stack.isEmpty()) {
			print(stack.peek().get());
		}
	}

	void print(Activity activity) throws IOException {
		// Idling first lets pending layout and posted work finish before texts and pixels are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		System.out.println("screen " + (++screens) + ": " + activity.getClass().getSimpleName() + texts);
		// Sizes are clamped to at least 1 because createBitmap rejects zero, which a view not yet
		// laid out would report.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screens + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}

	/**
	 * Depth-first walk appending the text of each non-empty TextView; a view that is not VISIBLE
	 * is skipped together with all its children.
	 */
	static void texts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

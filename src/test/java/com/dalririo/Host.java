package com.dalririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalririo.stub.BackendServer;
import com.dalririo.ui.activity.HomeActivity;
import com.dalririo.ui.activity.SplashScreenActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric, as a device would do it: the stand-in server runs, the
 * manifest's Application is created by Robolectric, and activities are opened as the app starts
 * them. Shared by the start and the tests.
 */
public final class Host {

	private Host() {
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	public static void runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the activity that the given one started, or null when it started none. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : open(next);
	}

	/** Creates, starts and resumes the activity named by the intent, as far as it doesn't finish. */
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			if (!controller.get().isFinishing()) {
				controller.start();
			}
			if (!controller.get().isFinishing()) {
				controller.postCreate(null).resume().visible();
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts that a screen shows, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Starts the app from its launcher and follows it until Home shows the position of the day,
	 * printing each screen's class and texts.
	 */
	public static HomeActivity start(PrintStream out) {
		BackendServer.start();
		Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		while (!(screen instanceof HomeActivity)) {
			final Activity current = screen;
			print(out, current);
			final Activity[] next = new Activity[1];
			runUntil(() -> (next[0] = follow(current)) != null, 60000);
			screen = next[0];
		}
		final HomeActivity home = (HomeActivity) screen;
		runUntil(() -> ((TextView) home.findViewById(R.id.lblPos1)).getText().length() > 0, 30000);
		print(out, home);
		return home;
	}

	private static void print(PrintStream out, Activity screen) {
		if (out != null) {
			out.println("== " + screen.getClass().getName());
			for (String text : texts(screen)) {
				out.println("   " + text);
			}
		}
	}
}

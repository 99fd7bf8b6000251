package com.calbedor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone's part for the app under Robolectric: runs the main looper while background
 * work finishes, creates the services the app starts and shows the activities it starts.
 */
public class Host {

	public Activity current;
	/**
	 * One controller per service class: a second start of the same service reuses it and only
	 * delivers another start command, as for a service already running.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Shared by all services, so each start command gets a new id, counting from 1.
	 */
	private int startId;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app by its MAIN/LAUNCHER intent, as a phone's launcher does. */
	public Activity launch() {
		return show(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Builds and shows the activity an intent names. */
	@SuppressWarnings("unchecked")
	public Activity show(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			current = Robolectric.buildActivity(cls, intent).setup().get();
			return current;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper for about the given time, clock included, creating each service the
	 * app starts and showing each activity it starts, then returns the activity on top.
	 */
	public Activity settle(long millis) {
		// Wall-clock deadline. The do-while always makes one pass, even for 0 ms.
		long end = System.currentTimeMillis() + millis;
		do {
			// Each pass moves the looper clock 100 ms but takes at least the 20 ms sleep, so app
			// time runs ahead of wall time. For example, settle(1000) can advance it by up to
			// about 5 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			startServices();
			Intent next = shadowOf(app()).getNextStartedActivity();
			// At most one started activity is taken per pass. One with no component, or for
			// another package, is dropped.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app().getPackageName())) {
				show(next);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return current;
			}
		} while (System.currentTimeMillis() < end);
		return current;
	}

	/** Creates the services the app has asked for, as the phone would. */
	@SuppressWarnings("unchecked")
	public void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class
						.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> running = services.get(cls);
				if (running == null) {
					running = Robolectric.buildService(cls, intent).create();
					services.put(cls, running);
				}
				running.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The texts that the shown views of an activity hold, one a line. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is INVISIBLE or GONE hides its whole subtree, whatever its children's own
		// visibility.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Depth-first in child order. Empty texts add no line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}

package com.calbedor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.ui.fragment.ViewPageFragment;
import com.calbedor.game.util.DialogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowApplication;

/**
 * Host, plus the phone's parts the games' tabs need: Host.settle that keeps the activities the app
 * starts in other apps (installer, uninstaller, games), and installing and removing other apps.
 * A new Phone starts the app in a new process: Robolectric keeps the app's static fields from test
 * to test, so the singletons and static state of the app's own classes are dropped here.
 */
public class Phone extends Host {

	/**
	 * Starts aimed at other packages, in order. settle adds to this list, and tests read and clear
	 * it.
	 */
	public final List<Intent> others = new ArrayList<Intent>();

	public Phone() {
		for (Class<?> c : new Class<?>[] {ProductService.class, Session.class, DataEngine.class, MyGameService.class,
				DialogUtil.class, KeleApp.class}) {
			for (Field f : c.getDeclaredFields()) {
				// Static finals cannot be set through reflection, so they are left alone, and so
				// are String fields.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() != String.class) {
					try {
						f.setAccessible(true);
						// Lists are emptied in place. Ints become 0, booleans false, and every
						// other type null.
						if (f.get(null) instanceof List) {
							((List<?>) f.get(null)).clear();
						} else {
							f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	@Override
	public Activity settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			// idle sleeps too. Unlike Host.settle, an interrupt here does not end the loop.
			idle();
			startServices();
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app().getPackageName())) {
				show(next);
			} else if (next != null) {
				others.add(next);
			}
		} while (System.currentTimeMillis() < end);
		return current;
	}

	/** Runs the main looper 100 ms without starting services or activities. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/** Launches the app, lets it reach home, taps a tab and returns that tab's page. */
	public Fragment openTab(int tabId, int index) {
		launch();
		// The app needs about 4 s to pass its first screens and reach home, and 2 s after the tap
		// for the page to load.
		settle(4000);
		current.findViewById(tabId).performClick();
		settle(2000);
		ViewPageFragment pager = (ViewPageFragment) ((SlidingActivity) current).getSupportFragmentManager()
				.findFragmentById(R.id.center_frame);
		// The tab's page is taken from the adapter's own list. The pager may not have attached it
		// yet.
		return ((ViewPageFragment.MyPageAdapter) pager.mPager.getAdapter()).mListPages.get(index);
	}

	/** Installs a launchable app; once the app is running, tells it as the phone does. */
	public static void install(String pkg, String version, String label, boolean announce) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Registering a launcher resolve for pkg.Main as well as the package lets lookups of the
		// package's MAIN/LAUNCHER intent find it.
		shadowOf(app().getPackageManager()).installPackage(info);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = pkg;
		main.activityInfo.name = pkg + ".Main";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
		// Pass false for apps present before the app runs, as setUp does.
		if (announce) {
			broadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
		}
	}

	public static void remove(String pkg) {
		shadowOf(app().getPackageManager()).deletePackage(pkg);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg);
	}

	/**
	 * Robolectric keeps only the actions of a manifest receiver's filter, so a broadcast with
	 * package data matches none: it is handed to the receivers of its action here.
	 */
	private static void broadcast(String action, String pkg) {
		// Same data form as the app's own uninstall intents: "package:" followed by the package
		// name.
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(action)) {
				// Called at once and on this thread, with the application as context.
				w.broadcastReceiver.onReceive(app(), intent);
			}
		}
	}

	/** A finger pulls the list down from its top and lets go. */
	public static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 14 moves, at y = 10, 40, … 400, each at its own event time of t + y.
		for (int y = 10; y <= 400; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** The texts a view shows, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Same rule as Host.collect, but it can start at any view.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append(((TextView) v).getText()).append('\n');
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}

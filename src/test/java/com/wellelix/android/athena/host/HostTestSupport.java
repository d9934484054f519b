/*
 * Shared helpers for host tests. They reset static singletons between Robolectric tests, write
 * files where the host reads its config and assets, and build config XML from key/value pairs.
 * They also copy the broadcast log while host threads keep adding to it, and poll a condition
 * while advancing the main looper. Tests usually reset first, stage files, start a component, then
 * await a condition on the broadcasts.
 */
package com.wellelix.android.athena.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: fresh process singletons per test, staged config files, waiting on the host. */
public final class HostTestSupport {
	private HostTestSupport() { }

	/** Robolectric keeps statics between tests; singletons would hold an earlier test's app. */
	public static void resetSingletons() throws Exception {
		// Each name must match an existing static field exactly. A renamed class or field makes
		// Class.forName or getDeclaredField throw, which fails the calling test's setup.
		clearStatics("host.HostDatabase.instance", "host.HostLogger.instance",
				"host.HttpConnector.instance", "host.HttpDatabase.instance", "host.LibraryManager.instance", "agent.FileDataProtector.instance3",
				"agent.EntityDataProtector.instance2", "host.IntentQueue.instance");
	}

	/** Sets each static field ("package.Class.field" under com.wellelix.android.athena) to null. */
	static void clearStatics(String... names) throws Exception {
		for (String name : names) {
			// The last dot separates class from field; "host.HostDatabase.instance" gives class
			// host.HostDatabase and field instance.
			int dot = name.lastIndexOf('.');
			Field field = Class.forName("com.wellelix.android.athena." + name.substring(0, dot))
				.getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			// The target is null because the field is static.
			field.set(null, null);
		}
	}

	/** Writes files/assets/name, where enrollment puts the device's own files. */
	public static void writeAsset(Context context, String name, String text) throws IOException {
		File file = new File(new File(context.getFilesDir(), "assets"), name);
		// mkdirs makes names with folders, such as "test/index.html", work.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes("UTF-8")); }
	}

	/**
	 * Pairs are taken in order as key then value, with no escaping, so values go in as raw XML. An
	 * odd count throws ArrayIndexOutOfBoundsException at keyValues[i + 1]. config("a", "1") gives
	 * <config><add key="a">1</add></config>.
	 */
	public static String config(String... keyValues) {
		StringBuilder xml = new StringBuilder("<config>");
		for (int i = 0; i < keyValues.length; i += 2) {
			xml.append("<add key=\"").append(keyValues[i]).append("\">").append(keyValues[i + 1]).append("</add>");
		}
		return xml.append("</config>").toString();
	}

	/** The broadcasts sent so far (a copy: the host's threads keep sending). */
	static List<Intent> broadcasts(Context context) {
		// The loop ends only when a copy completes without a concurrent change.
		while (true) {
			try {
				return new ArrayList<Intent>(shadowOf((Application) context.getApplicationContext()).getBroadcastIntents());
			} catch (java.util.ConcurrentModificationException e) {
				// a host thread sent one meanwhile: copy again
			}
		}
	}

	/** How many ACTION_UPDATE broadcasts the host has sent so far. */
	public static long hostUpdates(Context context) {
		// Actions are matched by suffix, so the full action prefix does not matter.
		return broadcasts(context).stream().filter(sent -> sent.getAction().endsWith("HostEngine.ACTION_UPDATE")).count();
	}

	/**
	 * Runs the main looper until the condition holds (30 s at most: the machine may be busy). The
	 * clock moves on so that frames run: a laid-out screen holds the looper's other messages until its next frame.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Each of the 600 rounds advances the looper 20 ms, checks, then sleeps 50 ms: at most 30
		// s of real waiting. A condition that is already true still costs one idle.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}

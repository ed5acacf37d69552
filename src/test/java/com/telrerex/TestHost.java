package com.telrerex;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stub server, fresh phone numbers, a stored login and waiting on the app's threads. */
public final class TestHost {
	/**
	 * Counts from the same start in every run, so the QR codes that the tests decode are the same
	 * each time. zxing misses a few codes of its own making (13900000001 is one; a clock-based start
	 * made such misses random), so the count starts past it.
	 */
	private static final AtomicInteger next = new AtomicInteger(1);

	private TestHost() {
	}

	public static void server() {
		stubserver.StubServer.start();
	}

	/** A mobile number no earlier test has used in this JVM. */
	public static String newPhone() {
		// Eight digits after 139, wrapping at 10^8: a count of 2 gives 13900000002.
		return String.format("139%08d", next.incrementAndGet() % 100000000);
	}

	/** The login that LandingActivity stores after a successful login. */
	public static void storeLogin(String phone, String pwd) {
		// commit, not apply, so the login is written before the next screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("telrerex", Context.MODE_PRIVATE).edit()
				.putString("landed_phone", phone).putString("landed_pwd", pwd).commit();
	}

	/**
	 * Opens a screen with its AsyncTasks held, then runs their background work to the end on a
	 * thread of its own; what they post back waits on the main looper.
	 */
	public static <A> A openAndFinishBackgroundWork(Supplier<A> open) throws InterruptedException {
		List<Runnable> held = new ArrayList<Runnable>();
		// While the screen opens, its tasks are queued here and not run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		A a = open.get();
		// Reset at once so later AsyncTasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Thread background = new Thread(() -> held.forEach(Runnable::run));
		background.start();
		// join makes all background work finish before returning; the results each task posts back
		// still wait on the main looper.
		background.join();
		return a;
	}

	/** Runs the main looper until the condition holds (AsyncTasks and native callbacks run on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		// 15 s limit. Each round idles the looper, checks, then sleeps 20 ms so other threads can
		// progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that holds at the deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

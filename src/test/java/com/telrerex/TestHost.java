package com.telrerex;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
		return String.format("139%08d", next.incrementAndGet() % 100000000);
	}

	/** The login that LandingActivity stores after a successful login. */
	public static void storeLogin(String phone, String pwd) {
		RuntimeEnvironment.getApplication().getSharedPreferences("telrerex", Context.MODE_PRIVATE).edit()
				.putString("landed_phone", phone).putString("landed_pwd", pwd).commit();
	}

	/** Runs the main looper until the condition holds (AsyncTasks and native callbacks run on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

/*
 * Robolectric tests of the application's start-up and crash handling. The first checks that the
 * running application is CrashApplication, that three hidden folders exist beside the voice cache,
 * that CrashHandler is the default uncaught-exception handler and that the image loader is
 * initialised. The second puts a recording handler in place, runs CrashHandler's init over it,
 * reports an uncaught exception and expects it both written to a crash file and passed on to the
 * recorder.
 */
package com.branerel.common.util;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** 8.5: what the application sets up before any screen opens. */
@RunWith(RobolectricTestRunner.class)
public class CrashApplicationTest {
	@Test
	public void startUpMakesCacheFoldersCrashHandlerAndImageLoader() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CrashApplication);
		File root = CrashApplication.getVoiceCache().getParentFile();
		assertTrue(new File(root, ".cache").isDirectory());
		assertTrue(new File(root, ".server").isDirectory());
		assertTrue(new File(root, ".voice").isDirectory());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(CrashApplication.defaultImageLoader().isInited());
		assertNotNull(CrashApplication.defaultDisplayImageOptions());
	}

	@Test
	public void aCrashIsWrittenToTheCrashFolderAndPassedOn() {
		final Throwable[] passedOn = new Throwable[1];
		try {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			RuntimeException boom = new RuntimeException("boom");
			// The handler is called directly instead of throwing, so the test thread keeps running
			// to make its checks.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, passedOn[0]);
			File[] logs = new File(Environment.getExternalStorageDirectory(), "telrerex/crash").listFiles();
			assertNotNull(logs);
			assertTrue(logs.length > 0);
		} finally {
			// as the JVM had it before the application started
			Thread.setDefaultUncaughtExceptionHandler(null);
			// init runs again after the default is cleared, so the recording lambda of this test
			// is no longer the handler CrashHandler passes crashes to.
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
		}
	}
}

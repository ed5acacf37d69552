/*
 * Robolectric test of UpgradeService downloading a release. The stub server publishes a 50000-byte
 * package, checkVersion returns its address, and the service starts with it as the updatepackage
 * extra. The main looper then runs one task at a time, recording each distinct text of
 * notification 1060 until 100.0% appears. Every text must have the progress format, the
 * notification must go away, and the saved file must equal the package.
 */
package com.telrerex.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Customer;
import com.telrerex.http.CustomerHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 8.4: the host starts UpgradeService with the package the server reports. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {
	@After
	public void noNewerRelease() {
		// Resets the newest release to the app's own version with no package, so later tests see
		// no newer release.
		stubserver.StubServer.release(CustomerHttp.swVersion, null, "");
	}

	@Test
	public void downloadsTheReleaseShowingProgressAndInstallsNoForeignPackage() throws Exception {
		TestHost.server();
		byte[] apk = new byte[50000];
		for (int i = 0; i < apk.length; i++) {
			// Each byte is i*31 truncated, e.g. index 9 gives 279, stored as 23, so a misplaced
			// chunk shows in the comparison.
			apk[i] = (byte) (i * 31);
		}
		stubserver.StubServer.release("9.8", apk, "新版本");
		String url = new CustomerHttp().checkVersion().getUpdatepackage();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(UpgradeService.class, new Intent().putExtra("updatepackage", url)).create().startCommand(0, 1);

		// one message at a time, so each state of the progress notification is seen
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> shown = new ArrayList<String>();
		String done = app.getString(R.string.upgrade_start) + "   100.0%";
		// The loop fails after 15 seconds without reaching a 100.0% text.
		long end = System.currentTimeMillis() + 15000;
		while (!shown.contains(done)) {
			assertTrue("no progress to 100%: " + shown, System.currentTimeMillis() < end);
			// When nothing is queued yet, a short sleep avoids spinning until the next message is
			// posted.
			if (looper.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			Notification n = shadowOf(nm).getNotification(1060);
			if (n != null) {
				String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
				// Only changes are recorded, so repeated posts of the same percentage count once.
				if (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1))) {
					shown.add(text);
				}
			}
		}
		for (String text : shown) {
			// Each text is the start string, three spaces and a percentage with one decimal place,
			// e.g. 42.5%.
			assertTrue(text, text.matches(app.getString(R.string.upgrade_start) + "   \\d{1,3}\\.\\d%"));
		}
		TestHost.waitFor(() -> shadowOf(nm).getNotification(1060) == null);

		// The file is saved under the local apk directory, named after the url's last path
		// segment.
		File saved = new File(Customer.LOCAL_APK_PATH, url.substring(url.lastIndexOf('/') + 1));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// not a package signed like the installed app: nothing is offered for install
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

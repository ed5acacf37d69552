/*
 * Robolectric tests of the upgrade screen's version check. check publishes a release on the stub
 * server, taps the check button and waits for the answering dialog with the expected title. A
 * newer release brings a reminder dialog whose neutral button starts a view intent for the
 * package's download address. A release equal to CustomerHttp.swVersion brings a dialog saying the
 * app is already current.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Intent;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.http.CustomerHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
	/** Taps "检查新版本" with the given newest release on the server; returns the dialog the answer shows. */
	private static AlertDialog check(UpgradeActivity a, String version, String title) {
		// The package bytes and release notes only need to exist here; what matters is the version
		// compared with the app's own.
		stubserver.StubServer.release(version, new byte[]{'P', 'K', 3, 4}, "修复问题");
		a.findViewById(R.id.checkBtn).performClick();
		TestHost.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Requiring the title as well as a dialog keeps the wait going until this answer's
			// dialog appears, not just any dialog left from earlier.
			return d != null && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerReleaseOpensItsPackage() {
		TestHost.server();
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		AlertDialog d = check(a, "9.0", a.getString(R.string.upgrade_Reminder));
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The address must be on the api base and end with the version and .apk, for example
		// .../files/x9.0.apk; the data string doubles as the failure message.
		assertTrue(view.getDataString(), view.getDataString().matches("https://api\\.example:8443/files/\\S+9\\.0\\.apk"));
	}

	@Test
	public void sameVersionIsTheLatest() {
		TestHost.server();
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		AlertDialog d = check(a, CustomerHttp.swVersion, "更新");
		assertEquals("当前版本已经是最新版本了~", shadowOf(d).getMessage().toString());
	}
}

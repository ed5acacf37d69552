/*
 * Tests the access-point branch of device adding. The flow runs from the first screen to the
 * second, whose next button starts work that is drained from the task queue and then given three
 * seconds of main-looper time. A successful run opens the done screen; a failed run shows a
 * failure dialog. The second test destroys the screen before that time passes and expects neither
 * outcome to appear.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.telrerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShebeiAdd_apActivityTest {
	@Test
	public void apAddEndsInFailureOrTheDoneScreen() {
		DeviceHost host = new DeviceHost();
		try {
			ShebeiAdd_apActivity ap = Robolectric.buildActivity(ShebeiAdd_apActivity.class).setup().get();
			ap.findViewById(R.id.toNextBtn).performClick();
			ShebeiAdd_ap2Activity ap2 = DeviceHost.next(ap, ShebeiAdd_ap2Activity.class);
			ap2.findViewById(R.id.toNextBtn).performClick();
			// Background tasks are drained first so their results are posted before the looper
			// runs the delayed outcome.
			DeviceHost.drainTasks();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// The code picks the outcome by the clock's parity.
			Intent done = shadowOf(ap2).getNextStartedActivity();
			// Either outcome is accepted, so the test checks only that the one which occurred is
			// well formed.
			if (done != null) {
				assertEquals(ShebeiAddDoneActivity.class.getName(), done.getComponent().getClassName());
			} else {
				assertEquals("连接失败 ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			}
		} finally {
			host.close();
		}
	}

	@Test
	public void leavingBeforeTheOutcomeShowsNothingAfterwards() {
		ActivityController<ShebeiAdd_ap2Activity> c = Robolectric.buildActivity(ShebeiAdd_ap2Activity.class).setup();
		ShebeiAdd_ap2Activity ap2 = c.get();
		ap2.findViewById(R.id.toNextBtn).performClick();
		DeviceHost.drainTasks();
		// Destroying before the looper advances means any outcome posted later must see a dead
		// screen and show nothing.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(ap2).getNextStartedActivity());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown == null || !"连接失败 ".equals(shadowOf(shown).getTitle()));
	}
}

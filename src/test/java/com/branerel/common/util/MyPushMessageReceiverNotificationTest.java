/*
 * Robolectric tests that send push broadcasts to the app's own package and then play the system's
 * part by building the NotificationService the receiver asked to start. push broadcasts one intent
 * and runs the main looper; runStartedService checks that the next started service is
 * NotificationService and gives it one start command. The tests cover the notifications shown for
 * message pushes, the SOS alarm's wake lock and volume on arrival and its stop on click, a second
 * SOS after the first wake lock has lapsed, and a clicked push whose code waits until the main
 * screen is up.
 */
package com.branerel.common.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.baidu.android.pushservice.PushConstants;
import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.activity.FamliyActivity;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the push SDK delivers them: broadcasts to the app's receiver, which hands them to NotificationService. */
@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setPackage keeps the broadcast to this app's receivers; waitFor with a condition that is
	 * already true just idles the main looper once so the receiver handles the intent.
	 */
	private void push(String action, String extra, String value, String customContent) {
		Intent i = new Intent(action).setPackage(app.getPackageName());
		i.putExtra(extra, value);
		i.putExtra(PushConstants.EXTRA_CUSTOM_CONTENT, customContent);
		app.sendBroadcast(i);
		TestHost.waitFor(() -> true);
	}

	/** The system's part: the service the receiver started gets the intent. */
	private ServiceController<NotificationService> runStartedService() {
		// getNextStartedService removes the intent it returns, so each call consumes one start
		// request and an empty queue gives null.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", started);
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		ServiceController<NotificationService> s = Robolectric.buildService(NotificationService.class, started).create();
		// Flags 0 and start id 1; the later starts in a test use ids 2 and 3 on the same service.
		s.startCommand(0, 1);
		return s;
	}

	@Test
	public void messagesBecomeNotificationsAndSosHasItsOwn() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE,
				"{\"title\":\"温度报警\",\"description\":\"客厅32度\",\"custom_content\":{\"msgId\":1103}}", null);
		runStartedService();
		// Ordinary messages are expected under notification id 100, the SOS message under a
		// separate id 505.
		Notification normal = shadowOf(nm).getNotification(100);
		assertNotNull(normal);
		assertEquals("温度报警", normal.tickerText.toString());
		// An ordinary message must stay dismissible, so its ongoing flag is expected clear.
		assertEquals(0, normal.flags & Notification.FLAG_ONGOING_EVENT);

		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE,
				"{\"title\":\"SOS\",\"description\":\"奶奶按了求救\",\"custom_content\":{\"msgId\":1106}}", null);
		runStartedService();
		Notification sos = shadowOf(nm).getNotification(505);
		assertNotNull(sos);
		assertTrue((sos.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("android.resource://com.telrerex/raw/call", sos.sound.toString());

		// an empty pass-through message starts nothing
		push(PushConstants.ACTION_MESSAGE, PushConstants.EXTRA_MESSAGE, "", null);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sosAlarmRingsOnArrivalAndStopsOnClick() {
		// Gives the shadow media player a 2000 ms entry for the alarm sound's resource URI so the
		// service can load and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telrerex/" + R.raw.call),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		push(PushConstants.ACTION_NOTIFICATION_ARRIVED, PushConstants.EXTRA_TITLE, "SOS", "{\"msgType\":\"1107\"}");
		ServiceController<NotificationService> s = runStartedService();
		// The most recently created wake lock is taken as the one the alarm holds on the screen.
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(screen);
		assertTrue(screen.isHeld());
		android.media.AudioManager am = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Arrival is expected to raise the music stream to its maximum volume.
		assertEquals(am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC),
				am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_TITLE, "SOS", "{\"msgType\":\"1107\"}");
		Intent stop = shadowOf(app).getNextStartedService();
		// A click on the SOS notification is expected to start the service again with the
		// MUSIC_STOP action, which the test then hands to the same service instance.
		assertEquals(NotificationService.MUSIC_STOP, stop.getAction());
		s.withIntent(stop).startCommand(0, 2);
		assertFalse(screen.isHeld());
	}

	@Test
	public void aLaterSosWakesTheScreenAfterALongAlarm() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telrerex/" + R.raw.call),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		push(PushConstants.ACTION_NOTIFICATION_ARRIVED, PushConstants.EXTRA_TITLE, "SOS", "{\"msgType\":\"1107\"}");
		ServiceController<NotificationService> s = runStartedService();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// After 4 s of simulated time, twice the sound's 2000 ms, the first wake lock is expected
		// already released before any click.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		assertFalse(first.isHeld());
		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_TITLE, "SOS", "{\"msgType\":\"1107\"}");
		s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		push(PushConstants.ACTION_NOTIFICATION_ARRIVED, PushConstants.EXTRA_TITLE, "SOS", "{\"msgType\":\"1107\"}");
		s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		// A new arrival on the same service must create a fresh wake lock and hold it, not reuse
		// the released one.
		assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void clickedFamilyPushOpensTheFamilyScreenOnceContactsAreIn() {
		// With no main screen open yet, clicking the push only records its code in a static field
		// of TelrerexActivity.
		push(PushConstants.ACTION_NOTIFICATION_CLICK, PushConstants.EXTRA_TITLE, "新消息", "{\"mykey\":\"1106\"}");
		assertEquals(1106, TelrerexActivity.m_canAcceptPushCode);
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		// an earlier test's main screen is gone, as in a fresh process
		TelrerexActivity.m_bLoginOut = true;
		// setup runs create, start and resume; the test then waits for this screen to start
		// FamliyActivity once the login's data has arrived from the stub server.
		ActivityController<TelrerexActivity> main = Robolectric.buildActivity(TelrerexActivity.class).setup();
		TelrerexActivity a = main.get();
		TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null
				&& FamliyActivity.class.getName().equals(shadowOf(a).peekNextStartedActivity().getComponent().getClassName()));
		// The stored code is expected to be cleared back to 0 once it has been acted on.
		assertEquals(0, TelrerexActivity.m_canAcceptPushCode);
		// The activity is torn down so it does not stay alive into later tests.
		main.pause().stop().destroy();
	}
}

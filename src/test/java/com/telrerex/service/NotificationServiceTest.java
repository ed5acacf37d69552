/*
 * Robolectric tests of NotificationService. push delivers a JSON message as a start command with
 * ACTION_NOTIFICATION and returns the notification held under the given id. Normal messages (msgId
 * 1101, or no custom content) appear under id 100 and raise an unread count kept in the telrerex
 * shared preferences. The badge shows that count from the second message on, and once the stored
 * count is set to 99 the next message shows 99+. The 1106 message appears under 505 without
 * counting. Swiping or tapping a normal notification clears the count, tapping opens
 * TelrerexActivity, and the alarm player ends when the service is destroyed.
 */
package com.telrerex.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.activity.TelrerexActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unread counter on the notification, and what tapping or swiping a notification does. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Built afresh for every test and destroyed afterwards; the alarm test replaces it and leaves
	 * a new one for stop to destroy.
	 */
	private ServiceController<NotificationService> service;

	@Before
	public void start() {
		service = Robolectric.buildService(NotificationService.class).create();
	}

	@After
	public void stop() {
		service.destroy();
	}

	private Notification push(String json, int id) {
		Intent i = new Intent(NotificationService.ACTION_NOTIFICATION).putExtra(NotificationService.PUSH_MESSAGE, json);
		// Flags 0 and start id 1; each push is a separate command to the same service instance.
		service.withIntent(i).startCommand(0, 1);
		return shadowOf(nm).getNotification(id);
	}

	private Notification normal(String title) {
		return push("{\"title\":\"" + title + "\",\"description\":\"d\",\"custom_content\":{\"msgId\":1101}}", 100);
	}

	/**
	 * Reads the unread count the service keeps, or 0 when none is stored.
	 */
	private int count() {
		return app.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getInt(NotificationService.NOTIFICATION_NUMBER, 0);
	}

	/**
	 * Inflates the notification's remote views into a throwaway parent so the badge view can be
	 * inspected.
	 */
	private TextView badge(Notification n) {
		FrameLayout parent = new FrameLayout(app);
		return (TextView) n.contentView.apply(app, parent).findViewById(R.id.newMsgTxt);
	}

	@Test
	public void unreadBadgeCountsNormalMessagesOnly() throws Exception {
		Notification first = normal("一");
		// A single unread message hides the badge; the second shows it with the count 2.
		assertEquals(View.GONE, badge(first).getVisibility());
		Notification second = normal("二");
		assertEquals(View.VISIBLE, badge(second).getVisibility());
		assertEquals("2", badge(second).getText().toString());
		TextView title = (TextView) second.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.textTitle);
		assertEquals("二", title.getText().toString());
		// no custom content is a normal message too
		push("{\"title\":\"三\",\"description\":\"d\"}", 100);
		assertEquals(3, count());
		Notification sos = push("{\"title\":\"SOS\",\"description\":\"d\",\"custom_content\":{\"msgId\":1106}}", 505);
		assertEquals(View.GONE, badge(sos).getVisibility());
		assertEquals(3, count());

		// commit writes at once, so the service reads 99 when the next message arrives.
		app.getSharedPreferences("telrerex", Context.MODE_PRIVATE).edit().putInt(NotificationService.NOTIFICATION_NUMBER, 99).commit();
		assertEquals("99+", badge(normal("多")).getText().toString());

		// a message that is not a push bean shows nothing
		nm.cancelAll();
		// After cancelAll, a null here means nothing was posted for the unparsable text, not that
		// an older notification was missed.
		assertNull(push("不是json", 100));
	}

	@Test
	public void swipingAwayOrTappingClearsTheCountAndTappingOpensTheMainScreen() throws Exception {
		normal("一");
		Notification n = normal("二");
		assertEquals(2, count());
		// deleteIntent is what a swipe sends; it clears the count and opens no screen.
		n.deleteIntent.send();
		TestHost.waitFor(() -> count() == 0);
		assertNull(shadowOf(app).getNextStartedActivity());

		n = normal("三");
		assertEquals(1, count());
		n.contentIntent.send();
		TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(0, count());
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TelrerexActivity.class.getName(), open.getComponent().getClassName());

		normal("四");
		Notification sos = push("{\"title\":\"SOS\",\"description\":\"d\",\"custom_content\":{\"msgId\":1106}}", 505);
		// The 1106 notification has no delete intent; tapping it opens the main screen but leaves
		// the count of 1 and the notification itself in place.
		assertNull(sos.deleteIntent);
		sos.contentIntent.send();
		TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(TelrerexActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, count());
		assertNotNull(shadowOf(nm).getNotification(505));
	}

	/** 8.2: the alarm sound ends with the service. */
	@Test
	public void alarmSoundEndsWithTheService() {
		// Registers a 2000 ms entry with no preparation delay for the call sound's resource uri,
		// so the shadow player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telrerex/" + R.raw.call),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The service from start is replaced so that create runs after the media entry exists.
		service.destroy();
		service = Robolectric.buildService(NotificationService.class).create();
		service.withIntent(new Intent(NotificationService.MUSIC_PLAY)).startCommand(0, 1);
		MediaPlayer player = service.get().player;
		assertTrue(player.isPlaying());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// A new service is created so stop has one to destroy.
		service = Robolectric.buildService(NotificationService.class).create();
	}
}

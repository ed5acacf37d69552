/*
 * Covers two MeActivity behaviours: logging out and rounding the avatar. Logout is checked from
 * the server side, where the user's token disappears, and from the app side, where the stored
 * phone is cleared and the restarted main screen sends the user to LandingActivity and finishes.
 * The rounding test checks where the rounded picture is drawn.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServer.appToken;

@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {
	@Test
	public void logoutClearsLoginAndReturnsToLoginScreen() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		Customer.phone = phone; // as LandingActivity leaves it after a login in this process
		ActivityController<TelrerexActivity> main = Robolectric.buildActivity(TelrerexActivity.class).setup();
		// The token appears on the server only once the main screen has logged in, so logout below
		// has something to remove.
		TestHost.waitFor(() -> appToken(phone) != null);
		// The main screen is stopped so the Me screen runs on its own, as after the user leaves
		// the main screen.
		main.pause().stop();

		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.deleBtn).performClick();
		// Logout waits for the confirm dialog; only its positive button goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> appToken(phone) == null);
		assertTrue(me.isFinishing());
		assertEquals("", me.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getString("landed_phone", null));

		// On return, the main screen finds no stored login, starts LandingActivity and finishes
		// itself.
		main.restart();
		assertEquals(LandingActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		main.stop().destroy();
	}

	/** A portrait picture is rounded on its lower square, not cut to an empty one. */
	@Test
	public void roundedPortraitKeepsItsSquare() {
		MeHost.noMainScreen();
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		// For a 40x80 portrait the square side is min(40, 80)=40, and the lower square starts at y
		// = 80 - 40 = 40, which the draw description must show.
		Bitmap round = me.getRoundedCornerBitmap(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
		// the host's canvas records what it draws instead of drawing it
		String drawn = shadowOf(round).getDescription();
		assertTrue(drawn, drawn.contains(" at (0,40) with height=40 and width=40 "));
	}
}

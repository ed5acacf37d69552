package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Context;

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
		TestHost.waitFor(() -> appToken(phone) != null);
		main.pause().stop();

		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.deleBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> appToken(phone) == null);
		assertTrue(me.isFinishing());
		assertEquals("", me.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getString("landed_phone", null));

		main.restart();
		assertEquals(LandingActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		main.stop().destroy();
	}
}

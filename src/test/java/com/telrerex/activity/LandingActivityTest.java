package com.telrerex.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
	@Test
	public void loginOpensMainScreenAndStoresLogin() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		((EditText) a.findViewById(R.id.userName_editText)).setText(phone);
		((EditText) a.findViewById(R.id.userpwd_editText)).setText("secret1");
		a.findViewById(R.id.toLandingBtn).performClick();
		TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TelrerexActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, a.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getString("landed_phone", ""));
	}
}

/*
 * Tests MeEditPwdActivity's password change against the server: a correct old password replaces
 * the stored one, a wrong one leaves it as it was, and pressing back before the reply means no
 * result dialog appears. change() drives the screen and returns the result dialog's message, while
 * each test confirms the outcome by logging in again through CustomerHttp.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.http.CustomerHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeEditPwdActivityTest {
	/** Types the passwords, taps done and returns the message of the dialog the result shows. */
	private static String change(String oldPwd, String newPwd) {
		// The new password is typed twice, in the new and confirm fields, so the change is sent to
		// the server.
		MeEditPwdActivity a = Robolectric.buildActivity(MeEditPwdActivity.class).setup().get();
		((EditText) a.findViewById(R.id.orgPwdEditText)).setText(oldPwd);
		((EditText) a.findViewById(R.id.newPwdEditText)).setText(newPwd);
		((EditText) a.findViewById(R.id.new2PwdEditText)).setText(newPwd);
		a.findViewById(R.id.addDoneBtn).performClick();
		TestHost.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog, so the latest dialog can be the wait dialog; only
			// the one titled 提示 carries the result, and String.valueOf keeps a null title from
			// failing the check.
			return d != null && "提示".equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void changePasswordKeepsTheNewOne() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		assertEquals("已成功修改密码！", change("secret1", "secret2"));
		CustomerHttp http = new CustomerHttp();
		assertEquals(0, http.landing(phone, "secret2").getStatus());
		// After the change only the new password logs in.
		assertNotEquals(0, http.landing(phone, "secret1").getStatus());
	}

	@Test
	public void wrongOldPasswordFails() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		assertEquals("修改密码失败!", change("wrong01", "secret2"));
		// The failed change leaves the old password working.
		assertEquals(0, new CustomerHttp().landing(phone, "secret1").getStatus());
	}

	/** Back before the reply: the closed screen shows no dialog. */
	@Test
	public void replyAfterBackShowsNothing() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		MeEditPwdActivity a = Robolectric.buildActivity(MeEditPwdActivity.class).setup().get();
		((EditText) a.findViewById(R.id.orgPwdEditText)).setText("secret1");
		((EditText) a.findViewById(R.id.newPwdEditText)).setText("secret2");
		((EditText) a.findViewById(R.id.new2PwdEditText)).setText("secret2");
		a.findViewById(R.id.addDoneBtn).performClick();
		// Back is pressed right after the click, while the reply is still pending.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		ProgressDialog wait = ReflectionHelpers.getField(a, "mDialog");
		// The wait dialog hiding marks the reply as handled, so any result dialog would exist by
		// now.
		TestHost.waitFor(() -> !wait.isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is not the result dialog, so the finished screen showed nothing.
		assertNotEquals("提示", String.valueOf(shadowOf(d).getTitle()));
	}
}

/*
 * These tests drive LandingActivity's three modes (login, register and password reset) against the
 * test server, plus the trial link. Each mode uses the same submit button, toLandingBtn, whose
 * text and enabled state the tests read to learn when a reply has come back. Private fields
 * mDialog and yanzhengcm are read by reflection to see when a code request ends and what it
 * returned. A successful flow must start TelrerexActivity and store the phone and password in the
 * private "telrerex" preferences, which assertOpensMainScreen checks.
 */
package com.telrerex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.CodeMsg;
import com.telrerex.http.CustomerHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
	private static void type(LandingActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(LandingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps "获取验证码" and returns the code the server sent by text message; the reply does not carry it. */
	private static String fetchCode(LandingActivity a, String phone) {
		type(a, R.id.userName_editText, phone);
		a.findViewById(R.id.yanzhengCodeBtn).performClick();
		// The progress dialog is the only sign the code request has ended, so the helper waits
		// until it hides before reading the reply.
		ProgressDialog wait = ReflectionHelpers.getField(a, "mDialog");
		TestHost.waitFor(() -> !wait.isShowing());
		CodeMsg cm = ReflectionHelpers.getField(a, "yanzhengcm");
		assertNull(cm.getKey());
		// The code is taken from what the server records as sent to this phone.
		return stubserver.StubServer.sentCode(phone);
	}

	private static void assertOpensMainScreen(LandingActivity a, String phone, String pwd) {
		// peek leaves the intent in place so the next line can take it; the login reply comes back
		// asynchronously.
		TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TelrerexActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, a.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getString("landed_phone", ""));
		assertEquals(pwd, a.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getString("landed_pwd", ""));
	}

	@Test
	public void loginOpensMainScreenAndStoresLogin() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		type(a, R.id.userName_editText, phone);
		type(a, R.id.userpwd_editText, "secret1");
		a.findViewById(R.id.toLandingBtn).performClick();
		assertOpensMainScreen(a, phone, "secret1");
	}

	@Test
	public void loginChecksInputAndRefusesWrongPassword() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Button login = a.findViewById(R.id.toLandingBtn);
		login.performClick();
		// Both empty fields are reported from one click, before anything is sent.
		assertEquals("请输入：手机号码!", text(a, R.id.userNameErrorTxt));
		assertEquals("请输入密码!", text(a, R.id.userpwdErrorTxt));
		// "12345" is rejected as a phone number and the three-character "abc" as too short a
		// password.
		type(a, R.id.userName_editText, "12345");
		type(a, R.id.userpwd_editText, "abc");
		login.performClick();
		assertEquals("输入的不是手机号码！", text(a, R.id.userNameErrorTxt));
		assertEquals("密码太短！", text(a, R.id.userpwdErrorTxt));
		type(a, R.id.userName_editText, phone);
		type(a, R.id.userpwd_editText, "secret2");
		login.performClick();
		// The button text changes to 点击重试 only once the server's refusal is handled, so the error
		// text is read after that.
		TestHost.waitFor(() -> "点击重试".equals(login.getText().toString()));
		assertEquals("用户名或者密码错误~", text(a, R.id.userNameErrorTxt));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void registerWithTheSentCodeLogsIn() {
		TestHost.server();
		String phone = TestHost.newPhone();
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// This switches to register mode, where the same submit button sends the code, phone and
		// password.
		a.findViewById(R.id.toRegisterTxt).performClick();
		String code = fetchCode(a, phone);
		type(a, R.id.yanzhengCode_editText, code);
		type(a, R.id.userpwd_editText, "newpwd1");
		a.findViewById(R.id.toLandingBtn).performClick();
		assertOpensMainScreen(a, phone, "newpwd1");
		// A fresh login with the new password shows the account really exists on the server.
		assertEquals(0, new CustomerHttp().landing(phone, "newpwd1").getStatus());
	}

	@Test
	public void registerRefusesWrongCodeAndRegisteredPhone() {
		TestHost.server();
		String phone = TestHost.newPhone();
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		a.findViewById(R.id.toRegisterTxt).performClick();
		String code = fetchCode(a, phone);
		// This always types a code different from the sent one: if the sent code is 000000 it
		// types 111111, otherwise 000000.
		type(a, R.id.yanzhengCode_editText, code.equals("000000") ? "111111" : "000000");
		type(a, R.id.userpwd_editText, "newpwd1");
		Button register = a.findViewById(R.id.toLandingBtn);
		register.performClick();
		TestHost.waitFor(() -> "点击重试".equals(register.getText().toString()));
		assertEquals("用户名或者密码错误~", text(a, R.id.userNameErrorTxt));
		assertNull(shadowOf(a).getNextStartedActivity());
		// The refused registration left no account, so logging in with that password fails.
		assertNotEquals(0, new CustomerHttp().landing(phone, "newpwd1").getStatus());

		String taken = TestHost.newPhone();
		stubserver.StubServer.addUser(taken, "secret1");
		// The server refuses a code for a registered phone; the helper still returns once the
		// dialog hides.
		fetchCode(a, taken);
		assertEquals("该手机号已注册", text(a, R.id.userNameErrorTxt));
		assertEquals("获取失败了~", text(a, R.id.yanzhengCodeErrorTxt));
		// After a failed code request the register mode keeps the submit button disabled.
		assertFalse(a.findViewById(R.id.toLandingBtn).isEnabled());
		// the login tab is not held up by the failed code request
		a.findViewById(R.id.toLandingTxt).performClick();
		assertTrue(a.findViewById(R.id.toLandingBtn).isEnabled());
	}

	@Test
	public void loginWithInvalidPhoneSendsNothing() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Button login = a.findViewById(R.id.toLandingBtn);
		type(a, R.id.userName_editText, phone);
		type(a, R.id.userpwd_editText, "secret2");
		login.performClick();
		// The first click, with a valid phone, gets a real refusal from the server before the
		// second attempt.
		TestHost.waitFor(() -> "点击重试".equals(login.getText().toString()));
		type(a, R.id.userName_editText, "12345");
		type(a, R.id.userpwd_editText, "secret1");
		login.performClick();
		assertEquals("输入的不是手机号码！", text(a, R.id.userNameErrorTxt));
		// The same dialog field is read as in fetchCode; it not showing means the invalid phone
		// was caught before any request.
		ProgressDialog wait = ReflectionHelpers.getField(a, "mDialog");
		assertFalse(wait.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSentCode() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "oldpwd1");
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// Reset mode works in two steps: the code is checked first, then the password field
		// appears.
		a.findViewById(R.id.forgetPwdTxt).performClick();
		String code = fetchCode(a, phone);
		type(a, R.id.yanzhengCode_editText, code);
		Button next = a.findViewById(R.id.toLandingBtn);
		next.performClick();
		// The button text 完成 and the visible password row mark the second step.
		TestHost.waitFor(() -> "完成".equals(next.getText().toString()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.userpwdLayout).getVisibility());
		type(a, R.id.userpwd_editText, "newpwd2");
		next.performClick();
		assertOpensMainScreen(a, phone, "newpwd2");
		CustomerHttp http = new CustomerHttp();
		assertEquals(0, http.landing(phone, "newpwd2").getStatus());
		// The old password stops working once the new one is set.
		assertNotEquals(0, http.landing(phone, "oldpwd1").getStatus());
	}

	@Test
	public void tryWithoutLoginIsNotOpenYet() {
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// The trial link only shows a toast and opens no screen.
		a.findViewById(R.id.landLaterTxt).performClick();
		assertEquals("体验功能在该版本中暂时未开放，敬请期待...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}

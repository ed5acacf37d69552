/*
 * Account rules of the stub server, as reached through CustomerHttp. A wrong password, a
 * superseded, wrong or already used verification code, and an unknown user are each refused.
 * assertRefused counts a refusal as a non-zero status with a non-empty result message. Codes the
 * server sends are read back with StubServer.sentCode.
 */
package com.telrerex.http;

import com.telrerex.TestHost;
import com.telrerex.bean.CodeMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;

/** The server's account rules, as the app's own requests meet them. */
@RunWith(RobolectricTestRunner.class)
public class CustomerHttpTest {
	private final CustomerHttp http = new CustomerHttp();

	private static void assertRefused(CodeMsg cm) {
		assertNotEquals(0, cm.getStatus());
		assertFalse(cm.getRcm().getResultMsg().isEmpty());
	}

	@Test
	public void wrongHashIsRefused() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		assertRefused(http.landing(phone, "secret2"));
		assertRefused(http.uploadToken(phone, "secret2", "token1"));
		assertRefused(http.changePassword(phone, "secret3", "secret2"));
		assertEquals(0, http.landing(phone, "secret1").getStatus());
	}

	@Test
	public void wrongSupersededOrUsedCodeIsRefused() {
		TestHost.server();
		String phone = TestHost.newPhone();
		http.yanzhengUserName(phone);
		String first = stubserver.StubServer.sentCode(phone);
		http.yanzhengUserName(phone);
		String second = stubserver.StubServer.sentCode(phone);
		// Two requests may produce the same code, so the superseded code is only checked when it
		// differs from the current one.
		if (!first.equals(second)) {
			assertRefused(http.registerAccount(phone, "secret1", first));
		}
		// Chooses a six-digit code unlike the valid one, e.g. 111111 when the sent code is 000000.
		assertRefused(http.registerAccount(phone, "secret1", second.equals("000000") ? "111111" : "000000"));
		assertEquals(0, http.registerAccount(phone, "secret1", second).getStatus());
		// A code already spent on registration cannot also reset the password.
		assertRefused(http.resetpwd(phone, "secret2", second));

		// getPasswordKey reports success through getCode rather than getStatus; the code it sends
		// works once, so a second reset with it is refused and the password from the first reset
		// stands.
		CodeMsg reset = http.getPasswordKey(phone);
		assertEquals(0, reset.getCode());
		String code = stubserver.StubServer.sentCode(phone);
		assertEquals(0, http.resetpwd(phone, "secret2", code).getStatus());
		assertRefused(http.resetpwd(phone, "secret3", code));
		assertEquals(0, http.landing(phone, "secret2").getStatus());
	}

	@Test
	public void unknownUserIsRefused() {
		TestHost.server();
		String phone = TestHost.newPhone();
		assertRefused(http.landing(phone, "secret1"));
		assertNotEquals(0, http.getPasswordKey(phone).getCode());
		assertRefused(http.resetpwd(phone, "secret1", "123456"));
		assertRefused(http.changePassword(phone, "secret2", "secret1"));
	}
}

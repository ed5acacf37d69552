/*
 * Checks that opening StartActivity with a stored login ends with the stub server holding a push
 * token for that user, waiting at most waitFor's 15 s limit.
 */
package com.branerel.common.util;

import com.telrerex.TestHost;
import com.telrerex.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {
	@Test
	public void pushBindKeepsTheTokenOnTheUser() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		Robolectric.buildActivity(StartActivity.class).create();
		TestHost.waitFor(() -> stubserver.StubServer.appToken(phone) != null);
	}
}

package com.telrerex.activity;

import com.telrerex.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Me tests' host: the main screen of an earlier test is gone, as in a fresh process. */
final class MeHost {
	private MeHost() {
	}

	/** Logs a new user in on the main screen and waits for the user's own vCard. */
	static ActivityController<TelrerexActivity> logIn(String phone) {
		TestHost.server();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		TelrerexActivity.m_bLoginOut = true;
		TelrerexActivity.m_meInfo = null;
		ActivityController<TelrerexActivity> main = Robolectric.buildActivity(TelrerexActivity.class).setup();
		TestHost.waitFor(() -> TelrerexActivity.m_meInfo != null && TelrerexActivity.contactList != null);
		return main;
	}

	/** No main screen: screens opened on their own must not wake an earlier test's one. */
	static void noMainScreen() {
		TelrerexActivity.m_msgHandle = null;
	}
}

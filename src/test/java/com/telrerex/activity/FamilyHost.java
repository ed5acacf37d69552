package com.telrerex.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.widget.ListView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Customer;
import com.telrerex.bean.common.CreatGroupBean;
import com.telrerex.bean.common.ShareUser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The family tests' host: the app's user logged in on the main screen, and the other family members
 * played on their own handles of the chat stand-in (logged out between their turns, so that what
 * the app sends them waits on the stand-in instead of landing on the app's shared callback).
 */
final class FamilyHost {
	final String phone = TestHost.newPhone();
	final ActivityController<TelrerexActivity> main;
	private final Map<String, Long> played = new HashMap<String, Long>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final XmppClient client = new XmppClient();

	/** Logs the app's user in: the main screen starts the chat login itself. */
	FamilyHost() {
		// The app keeps its storage paths in statics made at the first start, as on a device whose
		// storage does not move: Robolectric gives each test a new directory, so point it back.
		File sd = new File(Customer.LOCAL_sound_PATH).getParentFile();
		// The voice folder must exist under the restored root, since the root itself is what gets
		// reused.
		new File(sd, "telrerex/.voice").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		TestHost.server();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		main = Robolectric.buildActivity(TelrerexActivity.class).setup();
		// contactList must be non-null too: contact() and groupId() read it.
		TestHost.waitFor(() -> TelrerexActivity.m_xmppHandle != 0L
				&& TelrerexActivity.m_xmppClient.IsConnected(TelrerexActivity.m_xmppHandle)
				&& TelrerexActivity.contactList != null);
	}

	XmppClient client() {
		return client;
	}

	/** The handle of a played account, logged in. */
	long on(String account) {
		Long h = played.get(account);
		if (h == null) {
			// Created once per account and reused; every call logs in again, to be paired with
			// off().
			h = client.Create("stub", account, "x");
			played.put(account, h);
		}
		client.Login(h);
		return h;
	}

	void off(String account) {
		// Only for accounts that went through on(); otherwise the null Long fails on unboxing.
		client.Logout(played.get(account));
		TestHost.waitFor(() -> true);
	}

	/** A family member who asks the app's user to be friends; the app accepts on its own. */
	String friend(String nick) {
		String other = TestHost.newPhone();
		long h = on(other);
		client.SetOwnerNickName(h, nick);
		client.AddFriend(h, phone, "", "");
		TestHost.waitFor(() -> contact(other) != null);
		off(other);
		return other;
	}

	/** A member writes to the app's user (group null) or to a group. */
	void say(String account, String group, String text) {
		long h = on(account);
		if (group == null) {
			// A direct chat names the receiver and leaves the group empty; a group chat does the
			// reverse.
			client.SendChart(h, "", phone, text);
		} else {
			client.SendChart(h, group, "", text);
		}
		off(account);
	}

	/** What a member finds waiting at their next login (7 and 8 only). */
	List<XmppClient.QXmppMsg> inbox(String account) {
		final List<XmppClient.QXmppMsg> got = new ArrayList<XmppClient.QXmppMsg>();
		// Swapped in before the login, so messages delivered at login reach this handler and not
		// the app's.
		XmppClient.SetNotifyHandle(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				XmppClient.QXmppMsg m = (XmppClient.QXmppMsg) msg.obj;
				if (m.m_notifyId == 7L || m.m_notifyId == 8L) {
					got.add(m);
				}
			}
		}, 22);
		on(account);
		// The app's handler comes back before idling. Messages already posted still carry this
		// temporary handler as their target, so they are collected anyway.
		XmppClient.SetNotifyHandle(TelrerexActivity.m_msgHandle, 22);
		shadowOf(Looper.getMainLooper()).idle();
		off(account);
		return got;
	}

	/** A group made by the app's user through the main screen's handler (what ChatGroupAddActivity sends). */
	String group(String name, String... members) {
		List<ShareUser> users = new ArrayList<ShareUser>();
		for (String m : members) {
			ShareUser u = new ShareUser();
			u.setShareUser(m);
			users.add(u);
		}
		CreatGroupBean bean = new CreatGroupBean();
		bean.setGroupName(name);
		bean.setGroupShareUser(users);
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(91, bean));
		// The group must hold the members plus the app's user; one member means a size of 2.
		TestHost.waitFor(() -> groupId(name) != null && TelrerexActivity.m_GroupMap.get(groupId(name)).size() == members.length + 1);
		return groupId(name);
	}

	static String groupId(String name) {
		// Iterates a copy, so the app changing the list during the scan does not break the loop.
		for (ContentValues cv : new ArrayList<ContentValues>(TelrerexActivity.contactList)) {
			// Groups are the rows with sort key "-2"; with duplicate names the first match wins.
			if ("-2".equals(cv.getAsString(TelrerexActivity.SORT_KEY)) && name.equals(cv.getAsString(TelrerexActivity.NAME))) {
				return cv.getAsString(TelrerexActivity.NUMBER);
			}
		}
		return null;
	}

	static ContentValues contact(String number) {
		// The list is null until the login has loaded contacts.
		if (TelrerexActivity.contactList == null) {
			return null;
		}
		for (ContentValues cv : new ArrayList<ContentValues>(TelrerexActivity.contactList)) {
			if (number.equals(cv.getAsString(TelrerexActivity.NUMBER))) {
				return cv;
			}
		}
		return null;
	}

	/** Starts a screen with the intent that another screen started it with; it is closed at the end of the test. */
	<T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** The family screen, as MeActivity opens it. */
	FamliyActivity famliy() {
		FamliyActivity a = start(FamliyActivity.class, null);
		// Waits until the screen's static copy has caught up with the main screen's list.
		TestHost.waitFor(() -> FamliyActivity.contactlist.size() == TelrerexActivity.contactList.size());
		return a;
	}

	/** Opens a chat as the family screen's contact list does. */
	<T extends Activity> T chat(Class<T> screen, String number) {
		FamliyActivity f = famliy();
		ListView contacts = (ListView) f.findViewById(R.id.list_view);
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			// Every matching row is clicked. With no match, no intent is queued and the next line
			// fails.
			if (number.equals(FamliyActivity.contactlist.get(i).getAsString("number"))) {
				shadowOf(contacts).performItemClick(i);
			}
		}
		Intent intent = shadowOf(f).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	void close() {
		// Closed newest first; screens a test already destroyed are skipped.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> c = screens.get(i);
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		for (long h : played.values()) {
			client.Release(h);
		}
		main.pause().stop().destroy();
	}
}

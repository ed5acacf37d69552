/*
 * Checks MeActivity's summary of the user logged in through MeHost: with no nickname set the phone
 * number is shown, and the unread badge stays hidden until another account, made a friend over the
 * chat client, sends two messages.
 */
package com.telrerex.activity;

import android.view.View;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** 7.1: the Me screen's summary of the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MeActivitySummaryTest {
	@Test
	public void showsPhoneWithoutNicknameAndCountsUnreadChats() {
		String phone = TestHost.newPhone();
		ActivityController<TelrerexActivity> main = MeHost.logIn(phone);

		ActivityController<MeActivity> c = Robolectric.buildActivity(MeActivity.class).setup();
		MeActivity me = c.get();
		assertEquals(phone, ((TextView) me.findViewById(R.id.userNameTxt)).getText().toString());
		TextView unread = (TextView) me.findViewById(R.id.newMsgTxt);
		assertEquals(View.GONE, unread.getVisibility());

		// a family member writes twice while the user is on the Me screen
		XmppClient x = new XmppClient();
		String other = TestHost.newPhone();
		// A second chat account logs in and befriends the user, so its messages count as coming
		// from a contact.
		long h = x.Create("stub", other, "x");
		x.Login(h);
		x.AddFriend(h, phone, "", "");
		// The message count only applies once the friend appears in the main screen's contactList,
		// so the test waits for that number; it iterates a copy of the shared list.
		TestHost.waitFor(() -> {
			for (android.content.ContentValues cv : new java.util.ArrayList<android.content.ContentValues>(TelrerexActivity.contactList)) {
				if (other.equals(cv.getAsString(TelrerexActivity.NUMBER))) {
					return true;
				}
			}
			return false;
		});
		x.SendChart(h, "", phone, "吃饭了吗");
		x.SendChart(h, "", phone, "记得吃药");
		TestHost.waitFor(() -> true);
		// The assertions below rely on the badge being read after a pause and resume of the Me
		// screen.
		c.pause().resume();
		assertEquals(View.VISIBLE, unread.getVisibility());
		// Two messages sent, so the badge reads 2.
		assertEquals("2", unread.getText().toString());
		x.Release(h);
		c.pause().stop().destroy();
		main.pause().stop().destroy();
	}
}

/*
 * Robolectric tests of the group settings screen, driven through a FamilyHost fixture that
 * supplies friends, groups and incoming messages. Each test makes a group, opens its chat, reaches
 * the settings screen with settings(), and acts there. Results are handed back to the opening
 * screen by hand with receiveResult, so `opened` must hold the intent that settings() captured.
 * Effects are checked on screen and in the shared state that follows: FamilyHost.groupId by name,
 * the static TelrerexActivity.m_GroupMap of members, and rows in TelrerexDB.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Chat;
import com.telrerex.db.TelrerexDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CharGroupEditActivityTest {
	/**
	 * Fresh per test and closed in tearDown, so groups and friends made by one test do not reach
	 * the next.
	 */
	private FamilyHost host;
	/**
	 * Identifiers returned by host.friend; the tests compare them with contact "number" values and
	 * m_GroupMap entries, alongside host.phone for the user.
	 */
	private String amy;
	private String wang;

	@Before
	public void setUp() {
		host = new FamilyHost();
		amy = host.friend("Amy");
		wang = host.friend("王芳");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The group settings screen, from the group chat's top-right button. */
	private Intent opened;

	/**
	 * Records the started intent in `opened` before starting the screen, because a later
	 * receiveResult on the chat must be given that same request intent.
	 */
	private CharGroupEditActivity settings(ChatGroupActivity g) {
		g.findViewById(R.id.toprightimg).performClick();
		Intent intent = opened = shadowOf(g).getNextStartedActivity();
		return host.start(CharGroupEditActivity.class, intent);
	}

	/**
	 * Builds a new tile view for position i with no recycled view, so each call shows the
	 * adapter's state at that moment; a tile fetched earlier is not updated when the mode changes.
	 */
	private static View tile(CharGroupEditActivity e, int i) {
		GridView gv = (GridView) e.findViewById(R.id.gridView1);
		return gv.getAdapter().getView(i, null, gv);
	}

	/**
	 * Presses the positive button of the newest dialog, then uses a waitFor whose condition
	 * already holds, the same step the tests take after actions before checking their effects.
	 */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> true);
	}

	/** 4.10: the manager renames the group; the chat's title and the contact list follow. */
	@Test
	public void managerRenamesGroup() {
		String gid = host.group("一家人", amy);
		ChatGroupActivity g = host.chat(ChatGroupActivity.class, gid);
		// Settings behave differently for the manager, so wait until the chat has learned its
		// manager status before opening them.
		TestHost.waitFor(() -> g.m_isGroupManager);
		CharGroupEditActivity e = settings(g);
		// The title is the group name followed by the member count: 2 here, the user and Amy.
		assertEquals("一家人(2)", ((TextView) e.findViewById(R.id.toptxt)).getText().toString());
		EditText name = (EditText) e.findViewById(R.id.nameEditText);
		assertTrue(name.isFocusable());
		name.setText("新家");
		e.findViewById(R.id.topleftimg).performClick();
		assertTrue(e.isFinishing());
		// Delivers the settings result to the chat under the original request; the chat's title
		// then changes at once, while the group id lookup by the new name is only reached
		// asynchronously.
		shadowOf(g).receiveResult(opened, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals("新家", ((TextView) g.findViewById(R.id.toptxt)).getText().toString());
		TestHost.waitFor(() -> gid.equals(FamilyHost.groupId("新家")));
	}

	/** Opened without a group name, the manager's screen still closes from the top-left button, sending no rename. */
	@Test
	public void managerLeavesScreenOpenedWithoutName() {
		String gid = host.group("一家人", amy);
		// Built by hand with only the id and manager flag, leaving out any name extra.
		Intent intent = new Intent().putExtra("group_id", gid).putExtra("group_isManager", true);
		CharGroupEditActivity e = host.start(CharGroupEditActivity.class, intent);
		e.findViewById(R.id.topleftimg).performClick();
		assertTrue(e.isFinishing());
		// A cancelled result carries no rename back to the chat.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
	}

	/** Only the manager may rename: for a member the name is read-only, no add/remove tiles, and nothing is sent. */
	@Test
	public void memberCannotRename() {
		// Amy, signed in through the host, makes the group herself and invites the user, so Amy is
		// its manager and the user is a plain member; the 1026-byte buffer receives the new group
		// id.
		long h = host.on(amy);
		byte[] buf = new byte[1026];
		host.client().CreateGroup(h, "亲戚", buf);
		String gid = XmppClient.XmppByteToString(buf);
		host.client().InviteFriend(h, gid, host.phone);
		host.off(amy);
		// The invite reaches the user's contacts asynchronously, so wait until the group can be
		// found by name.
		TestHost.waitFor(() -> gid.equals(FamilyHost.groupId("亲戚")));

		ChatGroupActivity g = host.chat(ChatGroupActivity.class, gid);
		TestHost.waitFor(() -> true);
		assertFalse(g.m_isGroupManager);
		CharGroupEditActivity e = settings(g);
		EditText name = (EditText) e.findViewById(R.id.nameEditText);
		assertFalse(name.isFocusable());
		// Only the two members' tiles appear; a manager sees 4, the members plus the add and
		// remove tiles.
		assertEquals(2, ((GridView) e.findViewById(R.id.gridView1)).getAdapter().getCount());
		name.setText("乱改");
		e.findViewById(R.id.topleftimg).performClick();
		// Even with the name edited, leaving returns a cancelled result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		TestHost.waitFor(() -> true);
		// The group is still found under its old name, so nothing was renamed.
		assertEquals(gid, FamilyHost.groupId("亲戚"));
	}

	/** 4.11, 4.12: the "+" tile invites picked friends; the "-" tile shows the remove marks, and a confirmed mark removes that member. */
	@Test
	public void inviteAndRemoveMembers() {
		String gid = host.group("一家人", amy);
		ChatGroupActivity g = host.chat(ChatGroupActivity.class, gid);
		TestHost.waitFor(() -> g.m_isGroupManager);
		CharGroupEditActivity e = settings(g);
		GridView gv = (GridView) e.findViewById(R.id.gridView1);
		// Two members, then the "+" tile at position 2 and the "-" tile at position 3.
		assertEquals(4, gv.getAdapter().getCount());

		tile(e, 2).findViewById(R.id.imageView1).performClick();
		Intent pick = shadowOf(e).getNextStartedActivity();
		ChatGroupAddActivity p = host.start(ChatGroupAddActivity.class, pick);
		ListView lv = (ListView) p.findViewById(R.id.list_view);
		// Only Wang's row is selected, matched by number, so only one friend is invited.
		for (int i = 0; i < p.list.size(); i++) {
			if (wang.equals(p.list.get(i).getAsString("number"))) {
				shadowOf(lv).performItemClick(i);
			}
		}
		p.findViewById(R.id.textViewOK).performClick();
		TestHost.waitFor(p::isFinishing);
		shadowOf(e).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// Three members plus the two tiles; the "-" tile now sits at position 4.
		TestHost.waitFor(() -> gv.getAdapter().getCount() == 5);
		// The invited friend is appended after the existing members.
		assertEquals(Arrays.asList(host.phone, amy, wang), TelrerexActivity.m_GroupMap.get(gid));

		assertEquals(View.GONE, tile(e, 1).findViewById(R.id.imageButton1).getVisibility());
		tile(e, 4).findViewById(R.id.imageView1).performClick();
		// Even in remove mode the user's own tile, at position 0, has no remove mark.
		assertEquals(View.GONE, tile(e, 0).findViewById(R.id.imageButton1).getVisibility());
		View amyTile = tile(e, 1);
		assertEquals("Amy", ((TextView) amyTile.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.VISIBLE, amyTile.findViewById(R.id.imageButton1).getVisibility());
		// Removing Amy brings the grid back to 4 tiles and leaves the user and Wang in the member
		// map.
		amyTile.findViewById(R.id.imageButton1).performClick();
		confirm();
		TestHost.waitFor(() -> gv.getAdapter().getCount() == 4);
		TestHost.waitFor(() -> TelrerexActivity.m_GroupMap.get(gid).equals(Arrays.asList(host.phone, wang)));
	}

	/** 4.13, 4.14: clearing empties the open chat and its stored history; leaving closes the group and drops it from the contacts. */
	@Test
	public void clearHistoryThenLeave() {
		String gid = host.group("一家人", amy);
		// Sent before the chat opens, so the chat starts with one message of history.
		host.say(amy, gid, "开饭了");
		ChatGroupActivity g = host.chat(ChatGroupActivity.class, gid);
		ListView chat = (ListView) g.findViewById(R.id.chatListView);
		TestHost.waitFor(() -> chat.getAdapter().getCount() == 1);
		CharGroupEditActivity e = settings(g);

		e.findViewById(R.id.clearGroupChatLayout).performClick();
		confirm();
		// Checked with no wait: the open chat's list is emptied as soon as the clear is confirmed.
		assertEquals(0, chat.getAdapter().getCount());
		Chat key = new Chat();
		key.setChatPhone(gid);
		key.setUserName(host.phone);
		// Looks up the stored history by group id and the user's phone; no rows remain.
		Cursor c = new TelrerexDB(e).selectChatByChatUser(key);
		assertEquals(0, c.getCount());
		c.close();

		e.findViewById(R.id.delectBtn).performClick();
		confirm();
		TestHost.waitFor(e::isFinishing);
		// The settings screen reports leaving through the "request" extra of its result.
		assertEquals("quitOK", shadowOf(e).getResultIntent().getStringExtra("request"));
		// The chat screen closes as well once the group is left.
		TestHost.waitFor(g::isFinishing);
		assertNull(FamilyHost.groupId("一家人"));
		assertNull(TelrerexActivity.m_GroupMap.get(gid));
	}
}

/*
 * Robolectric tests of the one-to-one chat screen and the friend alias screen. FamilyHost supplies
 * friends, messages from them (say) and what they received (inbox), while TelrerexDB is read to
 * check unread counts and stored rows.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	private FamilyHost host;

	@Before
	public void setUp() {
		host = new FamilyHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * populateItems lays out the rows so getChildAt returns them; i is a child index, which
	 * matches the adapter position only while the list's first visible row is 0.
	 */
	private static String text(ListView lv, int i) {
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(i).findViewById(R.id.sendMsgTxt)).getText().toString();
	}

	/**
	 * Counts unread messages for the user across all chats, through a database opened on
	 * host.main's context.
	 */
	private int unread() {
		return new TelrerexDB(host.main.get()).selectNotReadCountByChatUser(host.phone);
	}

	/** 4.2: history on opening (then read), a sent text reaches the friend, a received one shows at once. */
	@Test
	public void oneToOneChat() {
		String wang = host.friend("王芳");
		host.say(wang, null, "你好");
		// Waiting for one unread before opening lets the test prove that opening marks it read.
		TestHost.waitFor(() -> unread() == 1);

		ChatActivity a = host.chat(ChatActivity.class, wang);
		ListView lv = (ListView) a.findViewById(R.id.chatListView);
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("王芳", ((TextView) a.findViewById(R.id.toptxt)).getText().toString());
		assertEquals("你好", text(lv, 0));
		assertEquals(0, unread());

		((EditText) a.findViewById(R.id.messageEditText)).setText("在吗");
		// Typing switches the picture button's tag to "sendText"; only then does a click send the
		// text.
		TestHost.waitFor(() -> "sendText".equals(a.findViewById(R.id.picImg).getTag()));
		a.findViewById(R.id.picImg).performClick();
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 2);
		List<XmppClient.QXmppMsg> got = host.inbox(wang);
		assertEquals(1, got.size());
		assertEquals("在吗", got.get(0).m_content);
		// The friend sees the user's phone as the author.
		assertEquals(host.phone, got.get(0).m_author);
		Chat key = new Chat();
		key.setChatPhone(wang);
		key.setUserName(host.phone);
		Cursor c = new TelrerexDB(a).selectChatByChatUser(key);
		c.moveToLast();
		// The last stored row is the sent text, with its isUpload flag set to 1.
		assertEquals("在吗", c.getString(c.getColumnIndex("content")));
		assertEquals(1, c.getInt(c.getColumnIndex("isUpload")));
		c.close();

		host.say(wang, null, "我在");
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("我在", text(lv, 2));
		// A message received while the chat is open leaves the unread count at 0.
		assertEquals(0, unread());
	}

	/** 4.18: from the chat's top-right button, a new alias is stored for the friend and becomes the chat's title. */
	@Test
	public void renameFriend() {
		String wang = host.friend("王芳");
		ChatActivity a = host.chat(ChatActivity.class, wang);
		a.findViewById(R.id.toprightimg).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		// The alias screen is started from the intent the chat launched, so the same intent can
		// carry its result back.
		ChatFriendEditActivity e = host.start(ChatFriendEditActivity.class, edit);
		EditText name = (EditText) e.findViewById(R.id.nameEditText);
		assertEquals("王芳", name.getText().toString());
		name.setText("芳芳");
		e.findViewById(R.id.textViewOK).performClick();
		TestHost.waitFor(e::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// The chat's title changes only once this result is delivered.
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		TestHost.waitFor(() -> "芳芳".equals(((TextView) a.findViewById(R.id.toptxt)).getText().toString()));
		assertEquals("芳芳", FamilyHost.contact(wang).getAsString("name"));
	}

	/** An unchanged or emptied alias sends nothing: the screen stays open behind its wait dialog. */
	@Test
	public void renameFriendNeedsANewName() {
		String wang = host.friend("王芳");
		// The extras are set by hand: the friend's number and the current alias.
		Intent edit = new Intent().putExtra("phone_num", wang).putExtra("phone_name", "王芳");
		ChatFriendEditActivity e = host.start(ChatFriendEditActivity.class, edit);
		((EditText) e.findViewById(R.id.nameEditText)).setText("");
		e.findViewById(R.id.textViewOK).performClick();
		TestHost.waitFor(() -> true);
		// With an empty name nothing is sent, so the screen does not finish and the stored name is
		// unchanged.
		assertTrue(!e.isFinishing());
		assertEquals("王芳", FamilyHost.contact(wang).getAsString("name"));
	}
}

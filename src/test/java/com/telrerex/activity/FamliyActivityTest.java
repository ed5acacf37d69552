package com.telrerex.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamliyActivityTest {
	/**
	 * A new host is built before each test, and tearDown closes it, which destroys the screens it
	 * started and releases its played handles.
	 */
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
	 * getChildAt only sees rows that have been laid out, so callers run populateItems first. A row
	 * whose header is visible, such as header "W" over a name, reads "W:name"; a row with a hidden
	 * header reads only the name.
	 */
	private static String row(ListView lv, int i) {
		View v = lv.getChildAt(i);
		TextView alpha = (TextView) v.findViewById(R.id.alpha);
		return (alpha.getVisibility() == View.VISIBLE ? alpha.getText() + ":" : "")
				+ ((TextView) v.findViewById(R.id.name)).getText();
	}

	/** 4.1: the contacts tab lists devices, groups, then friends by initial; a new message shows with its unread dot. */
	@Test
	public void contactsAndConversations() {
		// This gives four contacts: two friends who asked and were accepted, a device account that
		// is logged in and sends a request but is never logged off here, and a group holding one
		// friend. The wait confirms that all four reached the main screen's list.
		String wang = host.friend("王芳");
		String amy = host.friend("Amy");
		String device = "k" + TestHost.newPhone();
		host.client().AddFriend(host.on(device), host.phone, "", "");
		host.group("一家人", amy);
		TestHost.waitFor(() -> TelrerexActivity.contactList.size() == 4);

		FamliyActivity a = host.famliy();
		a.findViewById(R.id.contactLayout).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.contactListLayout).getVisibility());
		ListView lv = (ListView) a.findViewById(R.id.list_view);
		// The adapter is filled asynchronously, so the test waits for four rows; populateItems
		// then lays them out so that row() can read them.
		TestHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
		shadowOf(lv).populateItems();
		// Expected order: the device section, then the group section, then friends by initial. The
		// device row's header text comes before its account id.
		assertEquals("设备好友:" + device, row(lv, 0));
		assertEquals("群聊:一家人", row(lv, 1));
		// This friend's header text is not fixed here, so the prefix is stripped and only the
		// header's visibility is checked.
		assertEquals("Amy", row(lv, 2).replaceAll(".*:", ""));
		assertEquals(View.VISIBLE, lv.getChildAt(2).findViewById(R.id.alpha).getVisibility());
		assertEquals("W:王芳", row(lv, 3));

		// The friend writes while the app's user is online. The message list gains one row with
		// the sender's nickname, the text and the unread dot, and the main screen's counter reads
		// 1.
		host.say(wang, null, "晚饭好了");
		ListView messages = (ListView) a.findViewById(R.id.messageListView);
		TestHost.waitFor(() -> messages.getAdapter().getCount() == 1);
		shadowOf(messages).populateItems();
		View item = messages.getChildAt(0);
		assertEquals("王芳", ((TextView) item.findViewById(R.id.tk_NameTxt)).getText().toString());
		assertEquals("晚饭好了", ((TextView) item.findViewById(R.id.tk_contentTxt)).getText().toString());
		assertEquals(View.VISIBLE, item.findViewById(R.id.reciveNewImg).getVisibility());
		assertEquals("1", ((TextView) host.main.get().findViewById(R.id.newMsgTxt)).getText().toString());

		// A tap on the conversation must start ChatActivity with the sender's number in the
		// phone_num extra.
		shadowOf(messages).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(wang, next.getStringExtra("phone_num"));
	}

	/** Contacts that arrive after the screen was opened are listed when it comes back. */
	@Test
	public void contactsLoadedLaterAreListedOnReturn() {
		// The list is static, so it can still hold rows from earlier. Emptying it means the screen
		// opens with nothing to show, and no adapter is set.
		FamliyActivity.contactlist.clear(); // as in a fresh process
		ActivityController<FamliyActivity> c = Robolectric.buildActivity(FamliyActivity.class).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.list_view);
		assertNull(lv.getAdapter());
		host.friend("Amy");
		// The friend arrives after the screen was created, and only the pause and resume can make
		// it list that single contact.
		c.pause().resume();
		TestHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		// This controller was built directly rather than through host.start, so the test destroys
		// it itself.
		c.pause().stop().destroy();
	}

	/**
	 * The chat is owned by the app user, with the other side as sender, chat user and chat phone,
	 * and it is stamped with the current time. Type and read flag are stored exactly as passed.
	 */
	private static Chat stored(String phone, String with, int type, String content, int isRead) {
		Chat c = new Chat();
		c.setUserName(phone);
		c.setSendUser(with);
		c.setChatUser(with);
		c.setChatPhone(with);
		c.setType(type);
		c.setContent(content);
		c.setIsRead(isRead);
		c.setCreateDate(System.currentTimeMillis());
		return c;
	}

	/** The message list: one row per conversation, voice and picture shown by label, read ones without the dot, and chats of a device that is not one's own left out. */
	@Test
	public void messageListRules() {
		// Three stored chats: a read type-2 chat with wang, a read type-3 chat with amy, and an
		// unread chat with a device account that is not one of the user's devices. Only the two
		// friends' conversations may be listed.
		String wang = host.friend("王芳");
		String amy = host.friend("Amy");
		TelrerexDB db = new TelrerexDB(host.main.get());
		db.addChat(stored(host.phone, wang, 2, "zx1", 1));
		db.addChat(stored(host.phone, amy, 3, "IMG_1.jpg", 1));
		db.addChat(stored(host.phone, "k" + TestHost.newPhone(), 1, "有人", 0));
		ListView messages = (ListView) host.famliy().findViewById(R.id.messageListView);
		// Advancing the main looper by 200 ms of fake time lets delayed work posted by the screen
		// run before the adapter is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		TestHost.waitFor(() -> messages.getAdapter().getCount() == 2);
		shadowOf(messages).populateItems();
		for (int i = 0; i < 2; i++) {
			View item = messages.getChildAt(i);
			String name = ((TextView) item.findViewById(R.id.tk_NameTxt)).getText().toString();
			// Type 2 is shown as the voice label and type 3 as the picture label, whatever the
			// stored content. Both chats were stored as read, so neither row shows the dot.
			assertEquals("王芳".equals(name) ? "|语音留言|" : "|图片|", ((TextView) item.findViewById(R.id.tk_contentTxt)).getText().toString());
			assertEquals(View.GONE, item.findViewById(R.id.reciveNewImg).getVisibility());
		}
	}
}

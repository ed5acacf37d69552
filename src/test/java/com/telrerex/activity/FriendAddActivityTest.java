package com.telrerex.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendAddActivityTest {
	private FamilyHost host;

	@Before
	public void setUp() {
		host = new FamilyHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The phone's own address book (the host's part): one contact with a mobile number. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * query reads this field on every call, so the test sets it before registering the
		 * provider.
		 */
		static String number;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// MatrixCursor.addRow needs exactly one value per projected column, so this row of
			// four positional values only fits four-column queries.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {"妈妈", number, 0L, 1L});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * The add screen is registered with the host so it is closed at teardown. Whether a profile
	 * screen was started is read from the activity that is returned.
	 */
	private FriendAddActivity search(String text) {
		FriendAddActivity a = host.start(FriendAddActivity.class, null);
		((EditText) a.findViewById(R.id.searchEditText)).setText(text);
		a.findViewById(R.id.searchImg).performClick();
		return a;
	}

	/** The user info screen's "添加为好友", for the number the previous screen passed on. */
	private FriendUserInfoActivity invite(Intent info) {
		FriendUserInfoActivity u = host.start(FriendUserInfoActivity.class, info);
		TestHost.waitFor(() -> true);
		u.findViewById(R.id.toSendBtn).performClick();
		TestHost.waitFor(() -> true);
		return u;
	}

	/** 4.15: a found number shows its profile; the invitation is sent, and the friend is listed once they accept. */
	@Test
	public void addFriendByNumber() {
		String mum = TestHost.newPhone();
		long h = host.on(mum);
		host.client().SetOwnerNickName(h, "妈妈");
		host.off(mum);

		FriendAddActivity a = search(mum);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendUserInfoActivity.class.getName(), info.getComponent().getClassName());
		FriendUserInfoActivity u = host.start(FriendUserInfoActivity.class, info);
		TestHost.waitFor(() -> "妈妈".equals(((TextView) u.findViewById(R.id.userNameTxt)).getText().toString()));
		assertEquals("添加为好友", ((TextView) u.findViewById(R.id.toSendBtn)).getText().toString());
		u.findViewById(R.id.toSendBtn).performClick();
		// Sending an invitation adds nothing to the contact list; the number stays absent until
		// the other side answers.
		TestHost.waitFor(() -> "邀请已发出".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(FamilyHost.contact(mum));

		// The invited account answers through AddFriendACK, which must succeed. After it logs off,
		// the app user's list gains the contact, named by its nickname.
		assertTrue(host.client().AddFriendACK(host.on(mum), host.phone, 1));
		host.off(mum);
		TestHost.waitFor(() -> FamilyHost.contact(mum) != null);
		assertEquals("妈妈", FamilyHost.contact(mum).getAsString("name"));
	}

	/** Blank input is ignored, a non-mobile number is answered in the field, the own number and a friend's are refused. */
	@Test
	public void searchAndInviteChecks() {
		// Input of blanks only starts nothing. A five-digit number starts nothing either, and the
		// field's text is replaced by the refusal message.
		FriendAddActivity blank = search("  ");
		assertNull(shadowOf(blank).getNextStartedActivity());
		FriendAddActivity wrong = search("12345");
		assertNull(shadowOf(wrong).getNextStartedActivity());
		assertEquals("输入的不是手机号码！", ((EditText) wrong.findViewById(R.id.searchEditText)).getText().toString());

		// Both refusals happen only at the send step: the profile still opens, the toast gives the
		// reason, and the screen finishes.
		FriendUserInfoActivity self = invite(shadowOf(search(host.phone)).getNextStartedActivity());
		assertEquals("不能添加自己为好友...", ShadowToast.getTextOfLatestToast());
		assertTrue(self.isFinishing());

		String amy = host.friend("Amy");
		FriendUserInfoActivity known = invite(shadowOf(search(amy)).getNextStartedActivity());
		assertEquals("好友列表已经包含有该号码了", ShadowToast.getTextOfLatestToast());
		assertTrue(known.isFinishing());
	}

	/** 4.16: "从通讯录添加" lists the phone's contacts; a tap opens the same profile and invitation. */
	@Test
	public void addFriendFromContacts() {
		// Registering the provider under the contacts authority means the contact screen's query
		// gets this one row with the test's number.
		PhoneBook.number = TestHost.newPhone();
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		FriendAddActivity a = host.start(FriendAddActivity.class, null);
		a.findViewById(R.id.addFromContactLayout).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		FriendContactActivity c = host.start(FriendContactActivity.class, next);
		ListView lv = (ListView) c.findViewById(R.id.contactListView);
		// After the single row appears, a tap on it must pass the contact's number on in
		// phone_num, and from there the flow is the same profile and invitation.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		shadowOf(lv).performItemClick(0);
		Intent info = shadowOf(c).getNextStartedActivity();
		assertEquals(PhoneBook.number, info.getStringExtra("phone_num"));
		invite(info);
		TestHost.waitFor(() -> "邀请已发出".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 4.17: "扫一扫添加" decodes the friend's QR code (their number) from the camera and opens their profile. */
	@Test
	public void addFriendByQrCode() throws Exception {
		String friend = TestHost.newPhone();
		FriendAddActivity a = host.start(FriendAddActivity.class, null);
		a.findViewById(R.id.guoqiLayout).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		// With the searchFriend flag set, the decoded text must come back as the phone_num extra
		// of a profile intent, and the capture screen must finish.
		assertTrue(scan.getBooleanExtra("searchFriend", false));
		CaptureActivity c = host.start(CaptureActivity.class, scan);
		// camera() fires the preview surface's callbacks so the screen opens its camera, then
		// frame() hands it one preview frame with the QR code drawn in its centre.
		DeviceHost.frame(DeviceHost.camera(c), friend);
		Intent info = shadowOf(c).getNextStartedActivity();
		assertEquals(FriendUserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(friend, info.getStringExtra("phone_num"));
		assertTrue(c.isFinishing());
	}
}

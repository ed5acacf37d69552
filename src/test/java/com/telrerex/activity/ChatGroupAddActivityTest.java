/*
 * Robolectric tests of the member picker used to create a group. They cover the flow from the
 * family screen's menu through picking contacts and naming the group, which checks, what the list
 * offers and in what order. Members and the family contact list are read from the static
 * TelrerexActivity.m_GroupMap and FamliyActivity.contactlist.
 */
package com.telrerex.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupAddActivityTest {
	private FamilyHost host;

	@Before
	public void setUp() {
		host = new FamilyHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** 4.9: family screen → "添加群聊" → pick contacts → name the group → it is made with them and listed. */
	@Test
	public void createGroup() {
		String amy = host.friend("Amy");
		String wang = host.friend("王芳");
		FamliyActivity f = host.famliy();
		f.findViewById(R.id.toprightimg).performClick();
		// Item 1 of the top-right menu opens the picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent next = shadowOf(f).getNextStartedActivity();
		assertEquals(ChatGroupAddActivity.class.getName(), next.getComponent().getClassName());
		ChatGroupAddActivity a = host.start(ChatGroupAddActivity.class, next);

		// With nothing checked, OK only shows a toast.
		a.findViewById(R.id.textViewOK).performClick();
		assertEquals("请选择至少一个好友成员...", ShadowToast.getTextOfLatestToast());

		ListView lv = (ListView) a.findViewById(R.id.list_view);
		// Checks every contact offered.
		for (int i = 0; i < a.list.size(); i++) {
			shadowOf(lv).performItemClick(i);
		}
		a.findViewById(R.id.textViewOK).performClick();
		ShadowAlertDialog naming = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("创建群", naming.getTitle().toString());
		((EditText) naming.getView()).setText("周末聚餐");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(a::isFinishing);
		assertEquals("成功创建了一个群...", ShadowToast.getTextOfLatestToast());
		String gid = FamilyHost.groupId("周末聚餐");
		assertNotNull(gid);
		// The creator comes first, then the picked friends in list order.
		assertEquals(Arrays.asList(host.phone, amy, wang), TelrerexActivity.m_GroupMap.get(gid));
		// The family list grows to the two friends plus the new group, and the first entry has
		// sort_key "-2".
		TestHost.waitFor(() -> FamliyActivity.contactlist.size() == 3);
		assertEquals("-2", FamliyActivity.contactlist.get(0).getAsString("sort_key"));
	}

	/** Groups and the two service numbers are not offered as members; the others are sorted by initial, and a tap toggles. */
	@Test
	public void pickerListsFriendsOnly() {
		host.friend("王芳");
		String amy = host.friend("Amy");
		host.group("旧群", amy);
		// Started with no intent at all.
		ChatGroupAddActivity a = host.start(ChatGroupAddActivity.class, null);
		// Only the two friends are offered, not the group made above.
		assertEquals(2, a.list.size());
		assertEquals("Amy", a.list.get(0).getAsString("name"));
		assertEquals("王芳", a.list.get(1).getAsString("name"));
		ListView lv = (ListView) a.findViewById(R.id.list_view);
		shadowOf(lv).performItemClick(0);
		// A second tap on the same row unchecks it, so OK again finds nothing picked.
		shadowOf(lv).performItemClick(0);
		a.findViewById(R.id.textViewOK).performClick();
		assertEquals("请选择至少一个好友成员...", ShadowToast.getTextOfLatestToast());
		// mChecked has one flag for each listed contact.
		assertTrue(a.mChecked.length == 2 && !a.mChecked[0]);
		assertFalse(a.isFinishing());
	}

	/**
	 * Each contact gets a fresh number from TestHost.newPhone; sortKey may be null.
	 */
	private static ContentValues contact(String name, String sortKey) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("number", TestHost.newPhone());
		cv.put("sort_key", sortKey);
		return cv;
	}

	/** Contacts without a sort key are listed together, and those of one initial stay together. */
	@Test
	public void contactsWithoutSortKeyKeepInitialsTogether() {
		// Replaces the static contact list directly instead of going through host friends.
		TelrerexActivity.contactList = new ArrayList<ContentValues>(Arrays.asList(
				contact("Amy", "amy"), contact("无名", null), contact("Ann", "ann")));
		ChatGroupAddActivity a = host.start(ChatGroupAddActivity.class, null);
		List<String> names = new ArrayList<String>();
		for (ContentValues cv : a.list) {
			names.add(cv.getAsString("name"));
		}
		// The contact with no key comes first, and the two "a" keys stay next to each other.
		assertEquals(Arrays.asList("无名", "Amy", "Ann"), names);
	}
}

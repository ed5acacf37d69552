/*
 * These Robolectric tests cover the health record screen and its sharing flow against a test
 * server. newRecord signs a new user in and creates a record through RecordHttp. open and
 * mainScreen start HealthActivity or the main screen and block until the asynchronously loaded
 * data shows. Static fields on TelrerexActivity (m_bLoginOut, m_msgHandle, contactList) outlive
 * each test in the same JVM, so each helper sets the ones it needs before an activity is built.
 * The share tests read the server's share list through shares() after each tap, because taps only
 * send requests.
 */
package com.telrerex.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Record;
import com.telrerex.bean.common.UserName;
import com.telrerex.bean.request.health.RecordShareQueryRequest;
import com.telrerex.http.RecordHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
	/** A logged-in user with one record made through the app's RecordHttp; returns its id. */
	static int newRecord(String phone, String name) {
		TestHost.server();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		RecordHttp http = new RecordHttp();
		// The test treats a status of 0 from the server as success; any other value fails here,
		// before the record is looked up.
		assertEquals(0, http.addDangan(name, phone).getStatus());
		for (Record rd : http.getRecordList(new ArrayList<Record>(), phone)) {
			if (name.equals(rd.getRecordName())) {
				// The record is matched by name, so two records with the same name for one user
				// would return whichever the list gives first.
				return rd.getRecordId();
			}
		}
		// No record with that name after a successful add fails the test instead of returning a
		// bogus id.
		throw new AssertionError("no record " + name);
	}

	/** HealthActivity as the main screen's health gallery starts it. */
	static HealthActivity open(int recordId, String name) {
		// The recordId extra is the only input HealthActivity gets, as when the gallery starts it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HealthActivity.class).putExtra("recordId", recordId);
		HealthActivity h = Robolectric.buildActivity(HealthActivity.class, i).setup().get();
		TextView title = h.findViewById(R.id.famliyNameTxt);
		// The header fills in asynchronously, so returning before the title matches would let
		// callers see an empty screen.
		TestHost.waitFor(() -> name.equals(title.getText().toString()));
		return h;
	}

	/** The logged-in user's main screen, as in a fresh process, once its gallery shows the records. */
	static ActivityController<TelrerexActivity> mainScreen(int records) {
		// The flag persists in the static field from earlier tests in this JVM, so it is set
		// before setup and the new screen starts from the state the docstring describes.
		TelrerexActivity.m_bLoginOut = true;
		ActivityController<TelrerexActivity> main = Robolectric.buildActivity(TelrerexActivity.class).setup();
		AdapterView<?> gallery = main.get().findViewById(R.id.healthGallery);
		// Records arrive asynchronously; waiting for the exact count, such as 1 after one
		// newRecord, keeps later item clicks from landing on an empty adapter.
		TestHost.waitFor(() -> gallery.getAdapter().getCount() == records);
		return main;
	}

	@Test
	public void galleryItemShowsRecordHeaderAndChart() {
		String phone = TestHost.newPhone();
		int id = newRecord(phone, "奶奶");
		ActivityController<TelrerexActivity> main = mainScreen(1);
		AdapterView<?> gallery = main.get().findViewById(R.id.healthGallery);
		// Position 0 is the only record; the click does not need a real item view.
		gallery.performItemClick(null, 0, 0);
		// Reusing the started intent at the next step means HealthActivity gets exactly the extras
		// the gallery sent.
		Intent i = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(HealthActivity.class.getName(), i.getComponent().getClassName());

		HealthActivity h = Robolectric.buildActivity(HealthActivity.class, i).setup().get();
		TextView title = h.findViewById(R.id.famliyNameTxt);
		TestHost.waitFor(() -> "奶奶".equals(title.getText().toString()));
		assertEquals("生日时间：", ((TextView) h.findViewById(R.id.birthdayTxt)).getText().toString());
		// The record was made with only a name and phone, so height is empty and only the label
		// and unit are shown; the same holds for birthday and weight.
		assertEquals("身高： cm", ((TextView) h.findViewById(R.id.heighttxt)).getText().toString());
		assertEquals("体重： kg", ((TextView) h.findViewById(R.id.weightTxt)).getText().toString());
		// The chart URL ends in the record id, so a record with id 7 loads
		// ...health.action?recordId=7.
		assertEquals("https://api.example:8443/graphics/health.action?recordId=" + id,
				shadowOf((WebView) h.findViewById(R.id.healthWebView)).getLastLoadedUrl());
		main.pause().stop().destroy();
		// Gone as in a closed app: later screens must not wake it.
		TelrerexActivity.m_msgHandle = null;
	}

	private static ContentValues friend(String name, String phone) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("number", phone);
		// The share list is ordered by this key, so "Amy" (amy) comes before "Bob" (bob) whatever
		// order the friends are passed in.
		cv.put("sort_key", name.toLowerCase());
		return cv;
	}

	private static List<String> shares(String phone, int recordId) {
		RecordShareQueryRequest q = new RecordShareQueryRequest();
		q.setRecordId(String.valueOf(recordId));
		q.setUserName(phone);
		List<String> out = new ArrayList<String>();
		// The result keeps the server's order, and callers compare it with List.equals, so order
		// matters as well as content.
		for (UserName u : new RecordHttp().getRecordShareList(q).getUsers()) {
			out.add(u.getUserName());
		}
		return out;
	}

	private static ShareContactActivity openShare(HealthActivity h, ContentValues... friends) {
		// The friends the chat roster gives the main screen.
		TelrerexActivity.contactList = new ArrayList<ContentValues>(Arrays.asList(friends));
		// The top-right image opens the share screen, which reads contactList as set just above.
		h.findViewById(R.id.toprightimg).performClick();
		Intent share = shadowOf(h).getNextStartedActivity();
		assertEquals(ShareContactActivity.class.getName(), share.getComponent().getClassName());
		return Robolectric.buildActivity(ShareContactActivity.class, share).setup().get();
	}

	private static void tap(ShareContactActivity s, int position) {
		ListView lv = s.findViewById(R.id.list_view);
		// performItemClick needs an item view, so one is built from the adapter for that position;
		// the position doubles as the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** With no friends to list, touching the letter bar does nothing. */
	@Test
	public void letterBarWithNoFriends() {
		String phone = TestHost.newPhone();
		ShareContactActivity s = openShare(open(newRecord(phone, "姥姥"), "姥姥"));
		View bar = s.findViewById(R.id.my_list_view);
		// A down event at x=5, y=0 touches the top of the letter bar while the list has no rows to
		// jump to.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0);
		bar.dispatchTouchEvent(down);
		// The event is returned to the MotionEvent pool once it has been dispatched.
		down.recycle();
		// The screen is still open, so the touch on an empty list did not fail or close it.
		assertFalse(s.isFinishing());
	}

	@Test
	public void sharePreChecksSharedFriendsAndSendsEachToggle() {
		String phone = TestHost.newPhone();
		String amy = TestHost.newPhone();
		String bob = TestHost.newPhone();
		int id = newRecord(phone, "爷爷");
		HealthActivity h = open(id, "爷爷");

		// Although Bob is passed first, position 0 is Amy because rows are sorted by sort_key.
		ShareContactActivity s = openShare(h, friend("Bob", bob), friend("Amy", amy));
		tap(s, 0);
		// The tap only sends a request, so the test polls the server until Amy is the single
		// share.
		TestHost.waitFor(() -> shares(phone, id).equals(Arrays.asList(amy)));

		ShareContactActivity again = openShare(h, friend("Bob", bob), friend("Amy", amy));
		// Checks for existing shares come from the server asynchronously; row 0 (Amy) must become
		// checked, while Bob's row stays unchecked.
		TestHost.waitFor(() -> again.mChecked[0]);
		assertFalse(again.mChecked[1]);
		// Tapping an unchecked row adds a share; the expected list shows the server keeps Amy
		// first.
		tap(again, 1);
		TestHost.waitFor(() -> shares(phone, id).equals(Arrays.asList(amy, bob)));
		// Tapping a checked row removes that share, leaving only Bob.
		tap(again, 0);
		TestHost.waitFor(() -> shares(phone, id).equals(Arrays.asList(bob)));
	}
}

/*
 * Robolectric tests of the alert history screen, reached from the Me screen after a login made
 * before each test. The stub server is filled with alerts for the test's phone; the tests then
 * check each type's label and the newest-first order, paging by 100 as the list is scrolled to its
 * end, and that a page fetched off the main thread leaves the list and its adapter agreeing until
 * it is delivered.
 */
package com.telrerex.activity;

import android.view.View;
import android.widget.AbsListView;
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
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertRecordActivityTest {
	/**
	 * TYPES and LABELS pair by index; 1106 and 1199 are expected to show the same label.
	 */
	private static final int[] TYPES = {1100, 1101, 1102, 1103, 1104, 1105, 1106, 1107, 1199};
	private static final String[] LABELS = {"掉线提醒", "有人提醒", "无人提醒", "温度报警", "湿度报警", "PM2.5报警", "未知报警",
			"SOS呼叫", "未知报警"};
	private String phone;
	private ActivityController<TelrerexActivity> main;

	@Before
	public void logIn() {
		phone = TestHost.newPhone();
		// A fresh phone per test keeps alerts made by other tests out of this user's list; the
		// returned main screen is destroyed after each test.
		main = MeHost.logIn(phone);
	}

	@After
	public void close() {
		main.pause().stop().destroy();
	}

	private AlertRecordActivity openFromMe() {
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.alarmLayout).performClick();
		// The history screen is built from the intent the Me screen's click started, as the system
		// would do.
		return Robolectric.buildActivity(AlertRecordActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
	}

	private static String label(ListView list, int position) {
		// Rows are built straight from the adapter, so rows off screen can be read too; title and
		// subtitle are joined with | for one comparison.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tvTitle)).getText() + "|" + ((TextView) row.findViewById(R.id.tvTitle_subscriptions)).getText();
	}

	@Test
	public void eachAlertTypeHasItsText() {
		for (int type : TYPES) {
			stubserver.StubServer.alert(phone, type, "客厅" + type);
		}
		AlertRecordActivity a = openFromMe();
		assertEquals("提醒记录", ((TextView) a.findViewById(R.id.toptxt)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.wifiListView);
		TestHost.waitFor(() -> list.getAdapter().getCount() == TYPES.length);
		// newest first
		for (int i = 0; i < TYPES.length; i++) {
			// With 9 types, row 0 holds TYPES[8] (1199) and row 8 holds TYPES[0] (1100).
			int t = TYPES.length - 1 - i;
			assertEquals(LABELS[t] + "|客厅" + TYPES[t], label(list, i));
		}
	}

	@Test
	public void scrollingToTheBottomLoadsTheNextPageUntilTheLast() {
		for (int i = 0; i < 103; i++) {
			stubserver.StubServer.alert(phone, 1101, "第" + i + "条");
		}
		AlertRecordActivity a = openFromMe();
		ListView list = (ListView) a.findViewById(R.id.wifiListView);
		// The first page is expected to hold 100 of the 103 alerts, the newest (index 102) on top.
		TestHost.waitFor(() -> list.getAdapter().getCount() == 100);
		assertEquals("有人提醒|第102条", label(list, 0));
		scrollToBottom(list);
		// Scrolling to the end fetches the remaining 3, so the oldest, index 0, ends up at row
		// 102.
		TestHost.waitFor(() -> list.getAdapter().getCount() == 103);
		assertEquals("有人提醒|第0条", label(list, 102));
		// past the last page nothing more comes
		scrollToBottom(list);
		scrollToBottom(list);
		TestHost.waitFor(() -> true);
		assertEquals(103, list.getAdapter().getCount());
	}

	@Test
	public void aPageFetchedInTheBackgroundWaitsForTheListToBeTold() throws Exception {
		stubserver.StubServer.alert(phone, 1101, "客厅");
		// The screen opens with its AsyncTasks held and then run to completion on another thread,
		// so their results sit on the main looper, not yet delivered.
		AlertRecordActivity a = TestHost.openAndFinishBackgroundWork(this::openFromMe);
		ListView list = (ListView) a.findViewById(R.id.wifiListView);
		// the fetch is done but its result not yet delivered: the view and its adapter agree
		assertEquals(list.getCount(), list.getAdapter().getCount());
		TestHost.waitFor(() -> list.getCount() == 1);
	}

	private static void scrollToBottom(ListView list) {
		// Selects the last row and lays out items so the list reports it as last visible, then
		// sends an idle scroll state to the screen's scroll listener, which is when it decides
		// whether to fetch more.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(list).populateItems();
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestHost.waitFor(() -> true);
	}
}

/*
 * Tests the medication reminders: FuyaoTixingActivity lists the user's reminders, and
 * FuyaoTixingAddActivity adds, edits or deletes one. Medicines are made through
 * MedAddActivityTest's helpers, and results are read back from the server with FuyaoTixingHttp.
 * Each started screen is built by hand from the intent it was given. Meanwhile the screen that
 * started it is paused and stopped, then restarted and resumed, so the return path is exercised as
 * on a device.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.adapter.FuyaoTixingAdapter;
import com.telrerex.bean.Med;
import com.telrerex.bean.TakeMeds;
import com.telrerex.bean.TakeTimes;
import com.telrerex.http.FuyaoTixingHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FuyaoTixingAddActivityTest {
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server afresh each time, so assertions see what was saved and not what the screen
	 * still holds.
	 */
	private static List<TakeMeds> reminders(String phone) {
		return new FuyaoTixingHttp().getTakeMed(new ArrayList<TakeMeds>(), phone);
	}

	/**
	 * The latest dialog is remembered so the wait can tell when the tap has shown a new one. After
	 * OK, idling the looper lets the screen add the time row before the caller reads it.
	 */
	private static void pickTime(Activity t, int hour, int minute) {
		Dialog before = ShadowDialog.getLatestDialog();
		t.findViewById(R.id.add_timeLayout).performClick();
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(t.getMainLooper()).idle();
	}

	/** Picks the medicine in the given row through the screen's medicine picker (single choice). */
	private static void pickMed(ActivityController<FuyaoTixingAddActivity> tc, int... rows) {
		tc.get().findViewById(R.id.add_medLayout).performClick();
		Intent pick = shadowOf(tc.get()).getNextStartedActivity();
		// The add screen is paused and stopped while the picker is in front, then restarted and
		// resumed after the picker's confirm.
		tc.pause().stop();
		MedListActivity m = Robolectric.buildActivity(MedListActivity.class, pick).setup().get();
		ListView lv = m.findViewById(R.id.medListView);
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 2);
		for (int row : rows) {
			lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		}
		m.findViewById(R.id.toprightimg).performClick();
		tc.restart().resume();
	}

	/**
	 * Passing rows = 0 waits for the list to show only the samples; passing rows = 1 waits for one
	 * saved reminder above them.
	 */
	private static ActivityController<FuyaoTixingActivity> list(int rows) {
		ActivityController<FuyaoTixingActivity> fc = Robolectric.buildActivity(FuyaoTixingActivity.class).setup();
		ListView lv = fc.get().findViewById(R.id.fytxListView);
		// The list always ends with the screen's two sample reminders.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == rows + 2);
		return fc;
	}

	@Test
	public void addReminderWithPickedMedicineCourseAndTimes() {
		String phone = MedAddActivityTest.user();
		MedAddActivityTest.med(phone, "甲药");
		// The second medicine is kept so that its id can be compared after picking.
		Med b = MedAddActivityTest.med(phone, "乙药");
		ActivityController<FuyaoTixingActivity> fc = list(0);
		FuyaoTixingActivity f = fc.get();
		f.findViewById(R.id.toprightimg).performClick();
		// The list is stopped while the add screen is in front, so that fc.restart() can bring it
		// back after the save.
		fc.pause().stop();
		ActivityController<FuyaoTixingAddActivity> tc = Robolectric.buildActivity(FuyaoTixingAddActivity.class,
				shadowOf(f).getNextStartedActivity()).setup();
		FuyaoTixingAddActivity t = tc.get();
		assertEquals("添加 服药提醒", text(t.getWindow().getDecorView(), R.id.toptxt));

		// The picker keeps only the last tapped medicine.
		pickMed(tc, 0, 1);
		assertEquals(b.getMedId(), FuyaoTixingAddActivity.med.getMedId());
		assertEquals("乙药", t.add_medNameTxt.getText().toString());
		pickTime(t, 8, 5);
		pickTime(t, 14, 30);
		LinearLayout times = t.findViewById(R.id.timeDoneLayout);
		// Times are shown as the hour without a leading zero and two-digit minutes, in the order
		// picked: (8, 5) gives 8:05 and (14, 30) gives 14:30.
		assertEquals("8:05", text(times.getChildAt(0), R.id.takeTime1Txt));
		assertEquals("14:30", text(times.getChildAt(1), R.id.takeTime1Txt));
		// One tap asks for the first and then the last day of the course.
		MedAddActivityTest.pickDate(t, t.findViewById(R.id.beginEndLayout), 2025, 0, 1);
		android.app.DatePickerDialog last = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		last.updateDate(2025, 1, 28);
		last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(t.getMainLooper()).idle();
		assertEquals("开始时间：2025-01-01\n结束时间：2025-02-28", t.beginEndTxt.getText().toString());
		t.findViewById(R.id.toprightimg).performClick();
		TestHost.waitFor(t::isFinishing);
		assertEquals("成功了~", ShadowToast.getTextOfLatestToast());

		// Back on the list: it is loaded again, not doubled.
		fc.restart().resume();
		ListView lv = f.findViewById(R.id.fytxListView);
		// Three rows means the new reminder above the two samples; a list loaded twice would show
		// more.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 3);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("乙药", text(row, R.id.tk_NameTxt));
		assertEquals("2025-01-01~2025-02-28", text(row, R.id.tk_contentTxt));
		// The row joins the take times with " / " in the order they were saved.
		assertEquals("8:05 / 14:30", text(row, R.id.tk_dateTxt));
	}

	@Test
	public void toggleEditAndDeleteReminder() {
		String phone = MedAddActivityTest.user();
		Med a = MedAddActivityTest.med(phone, "甲药");
		TakeMeds tmd = new TakeMeds();
		tmd.setMedId(a.getMedId());
		tmd.setBeginDate("2025-03-01");
		tmd.setEndDate("2025-03-31");
		ArrayList<TakeTimes> times = new ArrayList<TakeTimes>();
		TakeTimes eight = new TakeTimes();
		eight.setTakeTime("8:00");
		times.add(eight);
		tmd.setTtList(times);
		// The reminder, with one 8:00 time and a March course, is saved directly through
		// FuyaoTixingHttp, and the test requires status 0 before the screens are used.
		assertEquals(0, new FuyaoTixingHttp().addTakeMed(tmd, phone).getStatus());

		FuyaoTixingActivity f = list(1).get();
		ListView lv = f.findViewById(R.id.fytxListView);
		View row = lv.getAdapter().getView(0, null, lv);
		// The toggle is saved at once, not on leaving the screen, so the server copy is polled
		// until its warn status becomes 1.
		row.findViewById(R.id.warnStatusCheckBox).performClick();
		TestHost.waitFor(() -> reminders(phone).get(0).getWarnStatus() == 1);

		// The click on the same row opens the add screen in edit form: its title changes and the
		// saved medicine is filled in.
		lv.performItemClick(row, 0, 0);
		FuyaoTixingAddActivity edit = Robolectric.buildActivity(FuyaoTixingAddActivity.class,
				shadowOf(f).getNextStartedActivity()).setup().get();
		assertEquals("编辑  服药提醒", text(edit.getWindow().getDecorView(), R.id.toptxt));
		assertEquals("甲药", edit.add_medNameTxt.getText().toString());
		// A time picked while editing is appended to the existing ones, so after saving the server
		// holds 8:00 and then 20:00.
		pickTime(edit, 20, 0);
		edit.findViewById(R.id.toprightimg).performClick();
		TestHost.waitFor(edit::isFinishing);
		List<TakeTimes> saved = reminders(phone).get(0).getTtList();
		assertEquals(2, saved.size());
		assertEquals("20:00", saved.get(1).getTakeTime());

		// Opening the same reminder again offers delete; once that screen finishes, the server
		// holds no reminders for the user.
		lv.performItemClick(row, 0, 0);
		FuyaoTixingAddActivity del = Robolectric.buildActivity(FuyaoTixingAddActivity.class,
				shadowOf(f).getNextStartedActivity()).setup().get();
		del.findViewById(R.id.fy_deleteBtn).performClick();
		TestHost.waitFor(del::isFinishing);
		assertTrue(reminders(phone).isEmpty());
	}

	@Test
	public void savingNeedsMedicineTimeAndWholeCourse() {
		String phone = MedAddActivityTest.user();
		MedAddActivityTest.med(phone, "甲药");
		MedAddActivityTest.med(phone, "乙药");
		ActivityController<FuyaoTixingAddActivity> tc = Robolectric.buildActivity(FuyaoTixingAddActivity.class).setup();
		FuyaoTixingAddActivity t = tc.get();
		View save = t.findViewById(R.id.toprightimg);
		// Each refused save shows an alert naming the first missing part, checked in order:
		// medicine, then time, then course.
		save.performClick();
		assertEquals("请添加药物!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pickMed(tc, 0);
		save.performClick();
		assertEquals("请添加服药时间!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pickTime(t, 9, 0);
		save.performClick();
		assertEquals("请添加疗程!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A first day without a last day is no course yet.
		MedAddActivityTest.pickDate(t, t.findViewById(R.id.beginEndLayout), 2025, 0, 1);
		// Cancelling the last-day dialog leaves the course half set, so saving is still refused
		// and nothing reaches the server.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(t.getMainLooper()).idle();
		save.performClick();
		assertEquals("请添加疗程!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(reminders(phone).isEmpty());
	}

	/** A reminder with no take times shows none on a row that showed another reminder's. */
	@Test
	public void recycledRowShowsNoTimesForAReminderWithout() {
		// Only a user is needed here; the list screen serves as the context and parent for a
		// hand-built adapter.
		MedAddActivityTest.user();
		FuyaoTixingActivity f = list(0).get();
		ListView lv = f.findViewById(R.id.fytxListView);
		ArrayList<TakeMeds> rows = new ArrayList<TakeMeds>();
		TakeMeds some = new TakeMeds();
		TakeTimes eight = new TakeTimes();
		eight.setTakeTime("8:00");
		some.setTtList(new ArrayList<TakeTimes>(List.of(eight)));
		rows.add(some);
		TakeMeds none = new TakeMeds();
		none.setMedName("丙药");
		none.setTtList(new ArrayList<TakeTimes>());
		rows.add(none);
		FuyaoTixingAdapter ad = new FuyaoTixingAdapter(f, rows);
		View row = ad.getView(0, null, lv);
		assertEquals("8:00", text(row, R.id.tk_dateTxt));
		// The second getView call is given the first row's view to reuse, so a reminder with an
		// empty time list must clear the 8:00 left there.
		assertEquals("", text(ad.getView(1, row, lv), R.id.tk_dateTxt));
	}
}

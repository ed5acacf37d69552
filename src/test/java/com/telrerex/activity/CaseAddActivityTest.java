/*
 * Robolectric tests of the case editor. Each starts with a fresh user and medicines made by
 * MedAddActivityTest's helpers, opens CaseAddActivity and drives its list header. pickMeds opens
 * the medicine picker from the header, taps rows and confirms, which fills the static
 * CaseAddActivity.mList. The tests cover saving a case with a photo and picked medicines and
 * finding it in the case list and on the server, deleting a medicine by long press, and the two
 * required fields.
 */
package com.telrerex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Cases;
import com.telrerex.http.CaseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaseAddActivityTest {
	private static View header(CaseAddActivity c) {
		ListView lv = c.findViewById(R.id.medListView);
		// HeaderViewListAdapter returns the header view itself at position 0, so its buttons are
		// the ones the activity set listeners on.
		return ((HeaderViewListAdapter) lv.getAdapter()).getView(0, null, lv);
	}

	/** Opens the medicine picker from the case screen, taps the given rows and confirms. */
	private static void pickMeds(CaseAddActivity c, int... rows) {
		header(c).findViewById(R.id.addMedTxt).performClick();
		Intent pick = shadowOf(c).getNextStartedActivity();
		// The picker is expected to start in case-adding mode, flagged by the caseAdd extra.
		assertTrue(pick.getBooleanExtra("caseAdd", false));
		MedListActivity m = Robolectric.buildActivity(MedListActivity.class, pick).setup().get();
		ListView lv = m.findViewById(R.id.medListView);
		// Waits until both of the user's medicines have loaded before tapping rows by position.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 2);
		for (int row : rows) {
			lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		}
		// The top-right button confirms the choice, and the picker must finish.
		m.findViewById(R.id.toprightimg).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void addCaseWithPhotoAndPickedMedicinesAppearsInList() throws Exception {
		String phone = MedAddActivityTest.user();
		MedAddActivityTest.med(phone, "甲药");
		MedAddActivityTest.med(phone, "乙药");
		ActivityController<CaseListActivity> list = Robolectric.buildActivity(CaseListActivity.class).setup();
		list.get().findViewById(R.id.toprightimg).performClick();
		Intent add = shadowOf(list.get()).getNextStartedActivity();
		// The list is paused and stopped as when the add screen covers it; restarting it later is
		// expected to reload its cases.
		list.pause().stop();

		ActivityController<CaseAddActivity> cc = Robolectric.buildActivity(CaseAddActivity.class, add).setup();
		CaseAddActivity c = cc.get();
		pickMeds(c, 0, 1);
		assertEquals(2, CaseAddActivity.mList.size());
		// A medicine already in the case is not added twice.
		pickMeds(c, 0);
		assertEquals(2, CaseAddActivity.mList.size());
		// The editor goes through stop and restart, as when it returns from the picker, before the
		// photo is picked.
		cc.pause().stop().restart().resume();
		MedAddActivityTest.pickPhoto(c, header(c).findViewById(R.id.add_PhotoImg));
		c.add_nameEditText.setText("高血压");
		c.add_introEditText.setText("头晕");
		c.findViewById(R.id.toprightimg).performClick();
		// Saving is expected to finish the editor once the server call returns.
		TestHost.waitFor(c::isFinishing);
		assertEquals("成功了~", ShadowToast.getTextOfLatestToast());

		list.restart().resume();
		ListView lv = list.get().findViewById(R.id.caseListView);
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("高血压", ((TextView) row.findViewById(R.id.tk_contentTxt)).getText().toString());
		// Reads the case back from the server to check that the intro, both medicines and the one
		// photo were stored.
		Cases saved = new CaseHttp().getCases(new ArrayList<Cases>(), phone).get(0);
		assertEquals("头晕", saved.getIntro());
		assertEquals(2, saved.getMeds().size());
		assertEquals(1, saved.getPics().size());
	}

	@Test
	public void longPressOnTheLastRowDeletesThatMedicine() {
		String phone = MedAddActivityTest.user();
		MedAddActivityTest.med(phone, "甲药");
		MedAddActivityTest.med(phone, "乙药");
		CaseAddActivity c = Robolectric.buildActivity(CaseAddActivity.class).setup().get();
		pickMeds(c, 0, 1);
		String first = CaseAddActivity.mList.get(0).getName();
		ListView lv = c.findViewById(R.id.medListView);
		// row 0 is the header, so the last medicine is row 2
		View last = lv.getAdapter().getView(2, null, lv);
		// The long-click listener is called directly for position 2; building row 2 again
		// afterwards must show its delete button.
		lv.getOnItemLongClickListener().onItemLongClick(lv, last, 2, 2);
		assertEquals(View.VISIBLE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.deleteBtn).getVisibility());
		last.findViewById(R.id.deleteBtn).performClick();
		// Confirming the dialog is expected to remove only that medicine, leaving the one picked
		// first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(c.getMainLooper()).idle();
		assertEquals(1, CaseAddActivity.mList.size());
		assertEquals(first, CaseAddActivity.mList.get(0).getName());
	}

	@Test
	public void nameAndIntroAreRequired() {
		String phone = MedAddActivityTest.user();
		CaseAddActivity c = Robolectric.buildActivity(CaseAddActivity.class).setup().get();
		c.findViewById(R.id.toprightimg).performClick();
		// The name is checked first: with both fields empty only the name prompt appears.
		assertEquals("请输入病例!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		c.add_nameEditText.setText("高血压");
		c.findViewById(R.id.toprightimg).performClick();
		assertEquals("请输入病情!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(c.getMainLooper()).idle();
		assertFalse(c.isFinishing());
		// Neither refused attempt may have stored a case on the server.
		assertTrue(new CaseHttp().getCases(new ArrayList<Cases>(), phone).isEmpty());
	}
}

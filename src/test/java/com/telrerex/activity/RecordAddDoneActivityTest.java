/*
 * Tests the health-record edit screen as HealthActivity's record header opens it, using
 * HealthActivityTest to create a record and open its health screen. edit() waits until the loaded
 * name shows, so tests type only once the record's values are in place. Saves and deletes are
 * checked on HealthActivity or the main screen's gallery, and on the server through RecordHttp.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Record;
import com.telrerex.http.RecordHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAddDoneActivityTest {
	/** The edit screen as HealthActivity's record header opens it, once the record is loaded. */
	private static RecordAddDoneActivity edit(HealthActivity h, String name) {
		h.findViewById(R.id.userinfoLayout).performClick();
		RecordAddDoneActivity e = Robolectric.buildActivity(RecordAddDoneActivity.class,
				shadowOf(h).getNextStartedActivity()).setup().get();
		EditText field = e.findViewById(R.id.userNameEditText);
		// The record loads after setup, so this polls until its name fills the field before
		// returning the screen.
		TestHost.waitFor(() -> name.equals(field.getText().toString()));
		return e;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editSavesFieldsAndPhotoAndTheyComeBackOnNextView() throws Exception {
		String phone = TestHost.newPhone();
		int id = HealthActivityTest.newRecord(phone, "外公");
		HealthActivity h = HealthActivityTest.open(id, "外公");
		RecordAddDoneActivity e = edit(h, "外公");

		type(e, R.id.userNameEditText, "外婆");
		type(e, R.id.userheightEditText, "158");
		type(e, R.id.userweightEditText, "51");
		type(e, R.id.userLocationEditText, "杭州");
		type(e, R.id.userPhoneEditText, "13700000000");
		type(e, R.id.userEmailEditText, "wp@example.com");
		e.findViewById(R.id.userWomanImg).performClick();
		e.findViewById(R.id.birthdayLayout).performClick();
		// Running the main looper lets the birthday row show its date dialog.
		shadowOf(e.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so (1950, 4, 20) is 20 May 1950, shown later as "1950-05-20".
		date.updateDate(1950, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(e.getMainLooper()).idle();
		e.findViewById(R.id.bloodLayout).performClick();
		// Item 2 of the blood-type list is the choice that later reads back as type AB.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		// The gallery returns the cropped picture in the file the screen named.
		e.findViewById(R.id.add_PhotoImg).performClick();
		// The screen names the crop target file; writing a JPEG there first lets the result with
		// null data still find the picture.
		MedAddActivityTest.jpeg(e.sdcardTempFile);
		shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		View progress = e.findViewById(R.id.top_progressBar);
		// The progress bar is hidden again once the photo upload ends.
		TestHost.waitFor(() -> progress.getVisibility() == View.GONE);

		// The top-left button saves the record and closes the edit screen.
		e.findViewById(R.id.topleftimg).performClick();
		TestHost.waitFor(e::isFinishing);
		// The health screen's header picks up the new name after the save.
		TestHost.waitFor(() -> "外婆".equals(text(h, R.id.famliyNameTxt)));
		assertEquals("身高：158 cm", text(h, R.id.heighttxt));

		RecordAddDoneActivity next = edit(h, "外婆");
		assertEquals("158", text(next, R.id.userheightEditText));
		assertEquals("51", text(next, R.id.userweightEditText));
		assertEquals("杭州", text(next, R.id.userLocationEditText));
		assertEquals("13700000000", text(next, R.id.userPhoneEditText));
		assertEquals("wp@example.com", text(next, R.id.userEmailEditText));
		assertEquals("1950-05-20", text(next, R.id.userbirthdayTxt));
		assertEquals("AB型", text(next, R.id.userbloodTxt));
		// The woman icon showing its selected drawable proves the chosen sex was saved and loaded
		// again.
		assertEquals(R.drawable.nv2_2x,
				shadowOf(((ImageView) next.findViewById(R.id.userWomanImg)).getDrawable()).getCreatedFromResId());
		assertTrue(new RecordHttp().getRecordDetail(id).getPic().startsWith("https://api.example:8443/files/"));
	}

	@Test
	public void fieldsLeftUnsetAreNotSavedAsText() {
		String phone = TestHost.newPhone();
		int id = HealthActivityTest.newRecord(phone, "舅妈");
		Record rd = new Record();
		rd.setRecordId(id);
		rd.setRecordName("舅妈");
		assertEquals(0, new RecordHttp().modifyRecord(rd).getStatus());
		Record saved = new RecordHttp().getRecordDetail(id);
		assertEquals("", saved.getEmail());
		assertEquals("", saved.getTel());
	}

	@Test
	public void blankNameSavesNothingAndStays() {
		String phone = TestHost.newPhone();
		int id = HealthActivityTest.newRecord(phone, "舅舅");
		RecordAddDoneActivity e = edit(HealthActivityTest.open(id, "舅舅"), "舅舅");
		type(e, R.id.userNameEditText, "  ");
		type(e, R.id.userheightEditText, "180");
		// Back is pressed first, then save; with a blank name neither may close the screen or send
		// the typed height.
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		e.findViewById(R.id.topleftimg).performClick();
		shadowOf(e.getMainLooper()).idle();
		assertFalse(e.isFinishing());
		Record rd = new RecordHttp().getRecordDetail(id);
		assertEquals("舅舅", rd.getRecordName());
		// The height typed alongside the blank name was not saved.
		assertEquals("", rd.getHeight());
	}

	@Test
	public void confirmedDeleteRemovesRecordFromServerAndGallery() {
		String phone = TestHost.newPhone();
		int id = HealthActivityTest.newRecord(phone, "姑姑");
		// The main screen is built first so its health gallery can be watched for the record's
		// removal.
		ActivityController<TelrerexActivity> main = HealthActivityTest.mainScreen(1);
		View gallery = main.get().findViewById(R.id.healthGallery);

		HealthActivity h = HealthActivityTest.open(id, "姑姑");
		RecordAddDoneActivity e = edit(h, "姑姑");
		// On this screen addDoneBtn starts the delete, behind a confirmation dialog.
		e.findViewById(R.id.addDoneBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除此健康档案吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(e::isFinishing);
		TestHost.waitFor(() -> ((android.widget.AdapterView<?>) gallery).getAdapter().getCount() == 0);
		// Deleting the record also closes the health screen it was opened from.
		assertTrue(h.isFinishing());
		assertNull(new RecordHttp().getRecordDetail(id));
		main.pause().stop().destroy();
		// Gone as in a closed app: later screens must not wake it.
		TelrerexActivity.m_msgHandle = null;
	}
}

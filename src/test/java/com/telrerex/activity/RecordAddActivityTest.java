/*
 * Checks that the new-record screen refuses a whitespace-only name. Given a real name, the screen
 * must create the record on the server and open its edit screen with the new id. Saving that edit
 * screen must close the add screen too.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.widget.EditText;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Record;
import com.telrerex.http.RecordHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAddActivityTest {
	@Test
	public void blankNameIsRefusedAndNewRecordOpensForEditing() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		RecordAddActivity a = Robolectric.buildActivity(RecordAddActivity.class).setup().get();
		EditText name = a.findViewById(R.id.userDescTxt);

		name.setText("   ");
		a.findViewById(R.id.toNextBtn).performClick();
		// Running posted work first means a missing started activity shows the blank name was
		// refused, not just still pending.
		shadowOf(a.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(new RecordHttp().getRecordList(new ArrayList<Record>(), phone).isEmpty());

		name.setText("小明");
		a.findViewById(R.id.toNextBtn).performClick();
		// peek only looks, leaving the intent for getNextStartedActivity on the next line.
		TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordAddDoneActivity.class.getName(), next.getComponent().getClassName());
		Record made = new RecordHttp().getRecordList(new ArrayList<Record>(), phone).get(0);
		assertEquals("小明", made.getRecordName());
		// The edit screen is told the server's id for the new record under the "recordId" extra.
		assertEquals(made.getRecordId(), next.getIntExtra("recordId", 0));

		// Saving the new record's form closes the add screen as well.
		RecordAddDoneActivity e = Robolectric.buildActivity(RecordAddDoneActivity.class, next).setup().get();
		EditText field = e.findViewById(R.id.userNameEditText);
		// Waits for the edit screen's own load to fill the name before saving.
		TestHost.waitFor(() -> "小明".equals(field.getText().toString()));
		e.findViewById(R.id.topleftimg).performClick();
		// The add screen closes only after the edit screen's save, so this polls for it.
		TestHost.waitFor(a::isFinishing);
	}
}

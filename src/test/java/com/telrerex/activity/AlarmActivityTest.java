/*
 * Robolectric test of the alarm screen's do-not-disturb hours: ticking the box shows the hours
 * layout, each time label opens a time picker whose chosen time is written back to that label, and
 * unticking hides the layout again.
 */
package com.telrerex.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
	private static void pickTime(TextView label, int hour, int minute) {
		// The dialog shown before the click is kept so the wait below can tell when the click's
		// own picker has appeared.
		Dialog before = ShadowDialog.getLatestDialog();
		label.performClick();
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		// Confirms with the positive button, then idles the label's looper so the label's update
		// runs before the test reads it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(label.getContext().getMainLooper()).idle();
	}

	@Test
	public void doNotDisturbShowsChosenHours() {
		AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		CheckBox box = a.findViewById(R.id.botherCheckBox);
		View hours = a.findViewById(R.id.botherLayout);
		box.setChecked(true);
		assertEquals(View.VISIBLE, hours.getVisibility());
		TextView start = a.findViewById(R.id.botherStartTxt);
		TextView end = a.findViewById(R.id.botherEndTxt);
		pickTime(start, 22, 0);
		pickTime(end, 7, 5);
		assertEquals("22:00", start.getText().toString());
		// Hours are expected without padding and minutes with two digits: 7 and 5 become 7:05.
		assertEquals("7:05", end.getText().toString());
		box.setChecked(false);
		assertEquals(View.GONE, hours.getVisibility());
	}
}

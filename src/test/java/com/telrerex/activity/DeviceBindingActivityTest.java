/*
 * Robolectric tests of the list of bound accessories. Each test binds an accessory on the server
 * through DeviceHttp, opens the screen, and checks its rows. One unbinds after a confirmation; the
 * other checks the list while a finished background load has not yet been delivered.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.http.DeviceHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingActivityTest {
	/**
	 * Reads the text of the TextView with the given id in a row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void boundListShowsAccessoriesAndUnbindsOnConfirm() {
		// Each test makes its own host and closes it in finally, even if an assertion fails.
		DeviceHost host = new DeviceHost();
		try {
			String mac = "M" + TestHost.newPhone();
			assertEquals(0, new DeviceHttp().deviceBinding(host.phone, mac, "BP-3").getStatus());
			DeviceBindingActivity b = Robolectric.buildActivity(DeviceBindingActivity.class).setup().get();
			ListView list = (ListView) b.findViewById(R.id.wifiListView);
			TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(mac, text(row, R.id.tvTitle));
			assertEquals("蓝牙血压计", text(row, R.id.tvTitleRight));
			// The subscription text is only checked to be present, not for its value.
			assertFalse(text(row, R.id.tvTitle_subscriptions).isEmpty());

			// Tapping the row asks for confirmation, naming the accessory's id in the message.
			row.findViewById(R.id.select_alarm_lay).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定解绑设备" + mac + "吗？", shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The row goes once the unbind is confirmed and the list reloads.
			TestHost.waitFor(() -> list.getAdapter().getCount() == 0);
		} finally {
			host.close();
		}
	}

	@Test
	public void aLoadFinishedInTheBackgroundWaitsForTheListToBeTold() throws Exception {
		DeviceHost host = new DeviceHost();
		try {
			assertEquals(0, new DeviceHttp().deviceBinding(host.phone, "M" + TestHost.newPhone(), "BP-3").getStatus());
			// Builds the screen through TestHost.openAndFinishBackgroundWork, which gives the
			// state described below.
			DeviceBindingActivity b = TestHost.openAndFinishBackgroundWork(
					() -> Robolectric.buildActivity(DeviceBindingActivity.class).setup().get());
			ListView list = (ListView) b.findViewById(R.id.wifiListView);
			// the load is done but its result not yet delivered: the view and its adapter agree
			assertEquals(list.getCount(), list.getAdapter().getCount());
			// Once the result is delivered, the list shows the one binding.
			TestHost.waitFor(() -> list.getCount() == 1);
		} finally {
			host.close();
		}
	}
}

/*
 * Follows the WPS add path. The Wi-Fi row opens system settings, and a blank password keeps the
 * user on the first screen. A real password is passed trimmed through the second screen to the
 * capture screen. A frame decoded there as "SN-0001" must appear on the done screen.
 */
package com.telrerex.activity;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.telrerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShebeiAdd_wpsActivityTest {
	@Test
	public void wpsPasswordLeadsToTheScanAndTheScannedTextIsShown() throws Exception {
		DeviceHost host = new DeviceHost();
		try {
			ShebeiAdd_wpsActivity wps = Robolectric.buildActivity(ShebeiAdd_wpsActivity.class).setup().get();
			wps.findViewById(R.id.userwifiLayout).performClick();
			assertEquals(Settings.ACTION_SETTINGS, shadowOf(wps).getNextStartedActivity().getAction());
			((EditText) wps.findViewById(R.id.userPwdTxt)).setText("  ");
			wps.findViewById(R.id.toNextBtn).performClick();
			assertNull(shadowOf(wps).getNextStartedActivity());
			((EditText) wps.findViewById(R.id.userPwdTxt)).setText(" pw ");
			wps.findViewById(R.id.toNextBtn).performClick();

			ShebeiAdd_wps2Activity wps2 = DeviceHost.next(wps, ShebeiAdd_wps2Activity.class);
			wps2.findViewById(R.id.toNextBtn).performClick();
			CaptureActivity capture = DeviceHost.next(wps2, CaptureActivity.class);
			// The " pw " typed earlier arrives trimmed as the "userpwd" extra.
			assertEquals("pw", capture.getIntent().getStringExtra("userpwd"));
			// Feeding one camera frame that carries the serial text drives the capture screen on
			// to the done screen.
			DeviceHost.frame(DeviceHost.camera(capture), "SN-0001");
			ShebeiAddDoneActivity done = DeviceHost.next(capture, ShebeiAddDoneActivity.class);
			assertEquals("SN-0001", ((TextView) done.findViewById(R.id.shebeiDescStrTxt)).getText().toString());
		} finally {
			host.close();
		}
	}
}

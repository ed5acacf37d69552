/*
 * Robolectric test of QR scanning with the accessory flag set. Frames fed to the capture screen's
 * camera keep it open when they hold no code or a MAC already bound to another user; a free MAC
 * binds to the host's user, finishes the screen and appears in that user's device list. DeviceHost
 * supplies the logged-in user and the camera and is closed in finally.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.telrerex.TestHost;
import com.telrerex.bean.Device;
import com.telrerex.http.DeviceHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	@Test
	public void scanningGoesOnUntilAnAccessoryBinds() throws Exception {
		DeviceHost host = new DeviceHost();
		try {
			String other = TestHost.newPhone();
			stubserver.StubServer.addUser(other, "secret1");
			String taken = "M" + TestHost.newPhone();
			// Binds this MAC to another user first, expecting status 0, so the later scan of it
			// must be refused.
			assertEquals(0, new DeviceHttp().deviceBinding(other, taken, "BP-4").getStatus());
			CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
					new Intent().putExtra("searchBlueTooth", true)).setup().get();
			Camera camera = DeviceHost.camera(capture);

			// A frame with null content is expected to leave the screen running.
			DeviceHost.frame(camera, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(capture.isFinishing());
			// The frame carries the already bound MAC and, after a newline, the same model string
			// used in the setup binding.
			DeviceHost.frame(camera, taken + "\nBP-4");
			TestHost.waitFor(() -> "绑定失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(capture.isFinishing());

			String mac = "M" + TestHost.newPhone();
			DeviceHost.frame(camera, mac);
			TestHost.waitFor(capture::isFinishing);
			assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
			ArrayList<Device> mine = new DeviceHttp().getDevice(new ArrayList<Device>(), host.phone);
			assertEquals(1, mine.size());
			assertEquals(mac, mine.get(0).getMac());
		} finally {
			host.close();
		}
	}
}

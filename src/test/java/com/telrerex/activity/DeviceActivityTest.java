/*
 * Robolectric tests of the accessory grid, driven through DeviceHost, with bindings also made and
 * cleared straight on the server through DeviceHttp. One test scans an accessory with the capture
 * screen and unbinds it by long press; the other shows that a refused unbind keeps its tile.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.http.DeviceHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	private DeviceHost host;

	@Before
	public void setUp() {
		host = new DeviceHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Waits until the grid holds count tiles and the empty layout is shown only when count is 0,
	 * so both the adapter and the empty view are checked.
	 */
	private static GridView grid(DeviceActivity d, int count) {
		GridView grid = (GridView) d.findViewById(R.id.deviceGridview);
		TestHost.waitFor(() -> grid.getAdapter().getCount() == count && d.findViewById(R.id.emptyLayout)
				.getVisibility() == (count == 0 ? View.VISIBLE : View.GONE));
		return grid;
	}

	/** Long press on the tile, then its X and the confirmation. */
	private static void unbind(GridView grid) {
		// The long press puts the grid in edit mode; a tile built afterwards shows its close mark.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.content).performLongClick();
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, tile.findViewById(R.id.close).getVisibility());
		tile.findViewById(R.id.close).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否解除绑定", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main thread by the confirmation.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scannedAccessoryAppearsAndLongPressUnbindsIt() throws Exception {
		// Reaches the accessory screen the way a user does, from the settings row of the Me
		// screen, using the intent that row started.
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.mySettingLayout).performClick();
		ActivityController<DeviceActivity> dc = Robolectric.buildActivity(DeviceActivity.class,
				shadowOf(me).getNextStartedActivity()).setup();
		DeviceActivity d = dc.get();
		grid(d, 0);

		d.findViewById(R.id.addPartLayout).performClick();
		CaptureActivity capture = DeviceHost.next(d, CaptureActivity.class);
		assertEquals("添加配件", ((TextView) capture.findViewById(R.id.toptxt)).getText().toString());
		// Feeds the camera a frame whose text is a fresh id prefixed with "M", a newline and the
		// model "BP-1".
		DeviceHost.frame(DeviceHost.camera(capture), "M" + TestHost.newPhone() + "\nBP-1");
		TestHost.waitFor(capture::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

		// Pausing and resuming makes the screen load its grid again, which now shows the new
		// binding.
		dc.pause().resume();
		GridView grid = grid(d, 1);
		View tile = grid.getAdapter().getView(0, null, grid);
		// The tile shows the name for the accessory's model, not its id.
		assertEquals("蓝牙血压计", ((TextView) tile.findViewById(R.id.deviceName)).getText().toString());
		unbind(grid);
		TestHost.waitFor(() -> "解除配件绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		grid(d, 0);
	}

	@Test
	public void unbindRefusedByTheServerKeepsTheTile() {
		String mac = "M" + TestHost.newPhone();
		// A status of 0 is what these tests treat as success.
		assertEquals(0, new DeviceHttp().deviceBinding(host.phone, mac, "BP-2").getStatus());
		DeviceActivity d = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		GridView grid = grid(d, 1);
		// Unbound elsewhere meanwhile (the binding list), so the server no longer knows it.
		assertEquals(0, new DeviceHttp().clearBinding(host.phone, mac).getStatus());
		unbind(grid);
		TestHost.waitFor(() -> "解除配件绑定失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, the tile stays in the grid.
		assertEquals(1, grid.getAdapter().getCount());
	}
}

/*
 * Tests the device settings screen and its Wi-Fi chooser, using a DeviceHost that gives one bound
 * device and a main screen. setUp builds a fresh host for each test and tearDown closes it, so
 * every test starts with the device present. Setting changes are saved by AsyncTasks, which
 * DeviceHost.drainTasks runs before the test reads back through DeviceSetHttp. The chooser is
 * opened from the settings screen, so its intent carries the current network. Its result is handed
 * back to the settings screen by hand with receiveResult.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.DevSetInfo;
import com.telrerex.http.DeviceSetHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceSettingActivityTest {
	/**
	 * Holds the bound device and main screen for one test; tearDown closes it even when the test
	 * fails.
	 */
	private DeviceHost host;
	private String device;

	@Before
	public void setUp() {
		host = new DeviceHost();
		device = host.device();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Runs everything already queued on the main looper, without moving the clock forward.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The network name arrives with the settings fetch, so this polls until the field shows the
	 * expected name before handing the field back.
	 */
	private static EditText wifiField(MyDeviceSettingActivity s, String using) {
		EditText wifi = (EditText) s.findViewById(R.id.nameWifiEditText);
		TestHost.waitFor(() -> using.equals(wifi.getText().toString()));
		return wifi;
	}

	@Test
	public void renameReachesTheListAndThePager() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		assertEquals(device, text(s, R.id.nameIDEditText));
		((EditText) s.findViewById(R.id.nameEditText)).setText("客厅");
		s.findViewById(R.id.textViewOK).performClick();
		// The OK button closes the screen at once; the rename reaches the stored contact
		// afterwards, hence the wait below.
		assertTrue(s.isFinishing());
		TestHost.waitFor(() -> "客厅".equals(FamilyHost.contact(device).getAsString(TelrerexActivity.NAME)));
		assertTrue(DeviceHost.names(DeviceHost.deviceList(), "客厅").contains("客厅"));
		// The main screen's pager shows the new name as well.
		assertEquals("客厅", text(host.main.get(), R.id.roomNametxt));
	}

	@Test
	public void settingsLoadAndEachChangeIsSaved() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		CheckBox led = (CheckBox) s.findViewById(R.id.ledSetCheckBox);
		CheckBox tell = (CheckBox) s.findViewById(R.id.tellTimeCheckBox);
		// The LED is on in the loaded settings, so the box turning checked shows the fetch has
		// landed.
		TestHost.waitFor(led::isChecked);
		assertFalse(tell.isChecked());
		assertEquals("0h", text(s, R.id.noHumanAlert));

		// A click toggles the box and queues a save; drainTasks runs that save so the read below
		// sees it.
		led.performClick();
		DeviceHost.drainTasks();
		DevSetInfo saved = new DeviceSetHttp(device).getDeviceSetInfo();
		assertEquals("0", saved.getLed());
		// The address field was still empty at the LED save and comes back as an empty string.
		assertEquals("", saved.getAddress());
		((EditText) s.findViewById(R.id.addrEditText)).setText("Room 1");
		// This save also carries the address typed just before and the LED still off, so each save
		// sends the whole form, not only the changed box.
		tell.performClick();
		DeviceHost.drainTasks();
		saved = new DeviceSetHttp(device).getDeviceSetInfo();
		assertEquals("1", saved.getTellTime());
		assertEquals("0", saved.getLed());
		assertEquals("Room 1", saved.getAddress());

		SeekBar bar = (SeekBar) s.findViewById(R.id.NoHumanSet_Bar);
		// setProgress updates the label at once (6 shows as "6h"), but the save runs in
		// onStopTrackingTouch, which setProgress does not trigger, so that callback is called by
		// hand.
		bar.setProgress(6);
		assertEquals("6h", text(s, R.id.noHumanAlert));
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		DeviceHost.drainTasks();
		assertEquals("6", new DeviceSetHttp(device).getDeviceSetInfo().getNopersonNotice());

		// Back closes the screen; reopening it fetches again and must show all three saved values.
		s.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		MyDeviceSettingActivity again = DeviceHost.settings(device);
		CheckBox tellAgain = (CheckBox) again.findViewById(R.id.tellTimeCheckBox);
		TestHost.waitFor(tellAgain::isChecked);
		assertEquals(6, ((SeekBar) again.findViewById(R.id.NoHumanSet_Bar)).getProgress());
		assertEquals("Room 1", text(again, R.id.addrEditText));
	}

	@Test
	public void addressWithQuotesIsSavedAsTyped() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		CheckBox led = (CheckBox) s.findViewById(R.id.ledSetCheckBox);
		TestHost.waitFor(led::isChecked);
		((EditText) s.findViewById(R.id.addrEditText)).setText("\"Sunny\" Court 5");
		led.performClick();
		DeviceHost.drainTasks();
		DevSetInfo saved = new DeviceSetHttp(device).getDeviceSetInfo();
		assertEquals("0", saved.getLed());
		// Quotes typed in the address reach the server unchanged.
		assertEquals("\"Sunny\" Court 5", saved.getAddress());
	}

	private static WifiChooseActivity chooser(MyDeviceSettingActivity s) {
		s.findViewById(R.id.storeWifiLayout).performClick();
		// peek leaves the request queued, so a test can later take it with
		// getNextStartedActivityForResult and deliver the chooser's result.
		Intent pick = shadowOf(s).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WifiChooseActivity.class, pick).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static String row(WifiChooseActivity c, int i) {
		ListView list = (ListView) c.findViewById(R.id.wifiListView);
		// Each row is a map whose "text1" entry holds the label shown.
		return (String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("text1");
	}

	@Test
	public void deviceMovesToTheNetworkChosenFromItsList() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		// Waits for the load, so the chooser's intent carries the current network.
		wifiField(s, "Telrerex-Home");
		WifiChooseActivity c = chooser(s);
		// Row 2 is a network the device has no password for.
		assertEquals("Neighbour-2F", row(c, 2));
		((ListView) c.findViewById(R.id.wifiListView)).performItemClick(null, 2, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SSID：Neighbour-2F", shadowOf(d).getTitle());
		// The dialog's view is the password field itself.
		EditText pwd = (EditText) shadowOf(d).getView();
		assertEquals("手动设置该wifi密码", pwd.getHint().toString());
		pwd.setText("pw-2f");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The top-left button closes the chooser with its result, which is then handed to the
		// settings screen as the answer to its pending request.
		c.findViewById(R.id.topleftimg).performClick();
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(c).getResultIntent());
		// Running the queued tasks sends the network change to the server.
		DeviceHost.drainTasks();
		s.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// A fresh settings screen showing the new network proves the move was saved.
		wifiField(DeviceHost.settings(device), "Neighbour-2F");
	}

	@Test
	public void wifiStatesDecideThePasswordAsked() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		wifiField(s, "Telrerex-Home");
		WifiChooseActivity c = chooser(s);
		// Labels add a state to the name: row 0 is the network in use, row 1 a network whose
		// password is known.
		assertEquals("Telrerex-Home    (小信正在使用)", row(c, 0));
		assertEquals("Telrerex-Home-5G    (小信已知密码)", row(c, 1));
		ListView list = (ListView) c.findViewById(R.id.wifiListView);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.performItemClick(null, 0, 0);
		// Tapping the network in use opens no dialog, so the latest alert is still the earlier
		// one.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		list.performItemClick(null, 1, 1);
		AlertDialog known = ShadowAlertDialog.getLatestAlertDialog();
		// For a known network the field is filled with a mask instead of the password.
		assertEquals("********", ((EditText) shadowOf(known).getView()).getText().toString());
		known.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		c.findViewById(R.id.topleftimg).performClick();
		Intent result = shadowOf(c).getResultIntent();
		assertEquals("Telrerex-Home-5G", result.getStringExtra("chooseNameString"));
		// Confirming the masked field untouched sends no password extra.
		assertNull(result.getStringExtra("wifiMiMa"));
	}

	@Test
	public void laterPicksReplaceTheEarlierNameAndPassword() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		wifiField(s, "Telrerex-Home");
		WifiChooseActivity c = chooser(s);
		ListView list = (ListView) c.findViewById(R.id.wifiListView);
		list.performItemClick(null, 2, 2);
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(typed).getView()).setText("pw-2f");
		typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// a known network confirmed untouched carries no password
		list.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		c.findViewById(R.id.topleftimg).performClick();
		Intent result = shadowOf(c).getResultIntent();
		assertEquals("Telrerex-Home-5G", result.getStringExtra("chooseNameString"));
		assertNull(result.getStringExtra("wifiMiMa"));
		// the network in use, tapped last, is the pick
		list.performItemClick(null, 0, 0);
		c.findViewById(R.id.topleftimg).performClick();
		assertEquals("Telrerex-Home", shadowOf(c).getResultIntent().getStringExtra("chooseNameString"));
	}

	@Test
	public void chooserWithNoKnownCallerJustCloses() {
		// Given only a network name in its intent, the chooser finishes during setup.
		WifiChooseActivity c = Robolectric.buildActivity(WifiChooseActivity.class,
				new Intent().putExtra("NameString", "Telrerex-Home")).setup().get();
		assertTrue(c.isFinishing());
	}

	@Test
	public void settingTappedBeforeTheSettingsArriveIsSaved() {
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks now go into held instead of running, so the settings fetch never completes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		s.findViewById(R.id.tellTimeCheckBox).performClick();
		// Restores the default executor, so tasks started after this point run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// only the save runs; the fetch never answers
		held.get(held.size() - 1).run();
		assertEquals("1", new DeviceSetHttp(device).getDeviceSetInfo().getTellTime());
	}

	@Test
	public void deleteLeavesThePagerAndTheList() {
		MyDeviceSettingActivity s = DeviceHost.settings(device);
		s.findViewById(R.id.deleteBtn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除设备", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("设备删除成功...", ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
		// The contact is removed after the screen closes, so this waits for it.
		TestHost.waitFor(() -> FamilyHost.contact(device) == null);
		// The main screen's pager no longer shows the deleted device.
		assertFalse(device.equals(text(host.main.get(), R.id.roomNametxt)));
		assertFalse(DeviceHost.names(DeviceHost.deviceList(), null).contains(device));
	}

	@Test
	public void unknownDeviceClosesAndDeleteNeedsANetwork() {
		// An unknown device name closes the screen during setup and shows a toast.
		MyDeviceSettingActivity unknown = Robolectric.buildActivity(MyDeviceSettingActivity.class,
				new Intent().putExtra("DeviceName", "no such device")).setup().get();
		assertTrue(unknown.isFinishing());
		assertEquals("获取不到设备ID号...", ShadowToast.getTextOfLatestToast());

		MyDeviceSettingActivity s = DeviceHost.settings(device);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network the shadow connectivity manager knows is set to disconnected, so the
		// screen finds no connection.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		s.findViewById(R.id.deleteBtn).performClick();
		// With no network, delete shows a notice dialog instead of the confirmation, and the
		// device contact stays.
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(FamilyHost.contact(device) != null);
	}
}

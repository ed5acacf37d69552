/*
 * Robolectric tests walk the device-adding wizard, tracking the current step through the tag on
 * the next button: "1" after a restart, "3" on the Wi-Fi input, "4" on the code step. Each test
 * checks the dialogs, preferences and views that step leaves behind. The first test enters from
 * the main screen's popup, decodes the QR image and waits for the wizard to finish once the host
 * reports a device. The other tests build the activity directly. The "noAlert" and "noAlertCode"
 * flags in the "telrerex" preferences decide whether the wizard's notice dialogs appear, so tests
 * that want no interruption set them before building.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShebeiAddActivityTest {
	/**
	 * Created fresh in setUp and closed in tearDown, so no test sees another test's host.
	 */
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
	 * Casts without checking, so passing a view that is not a TextView throws ClassCastException.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void wizardShowsCodeAndClosesWhenTheDeviceJoins() throws Exception {
		TelrerexActivity main = host.main.get();
		main.findViewById(R.id.topleftimg).performClick();
		// The add entry sits in the popup window opened by the top-left image, not in the
		// activity, so it is found through the application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.addZhuxiaoxin).performClick();
		ShebeiAddActivity a = DeviceHost.next(main, ShebeiAddActivity.class);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您需要", shadowOf(notice).getTitle());
		// The negative button of the first-run notice is what stores noAlert as true; idling the
		// main looper runs the click's posted work before the preference is read.
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getBoolean("noAlert", false));

		Button next = (Button) a.findViewById(R.id.toNextBtn);
		// Two clicks move past the first two steps to the Wi-Fi fields filled in below.
		next.performClick();
		next.performClick();
		((EditText) a.findViewById(R.id.wifiTxt)).setText("Telrerex-Home");
		((EditText) a.findViewById(R.id.userPwdTxt)).setText(" pw123 ");
		next.performClick();
		Bitmap code = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iconImg)).getDrawable()).getBitmap();
		// Pixels are copied row by row into one int array of width times height (a 300 by 300 code
		// gives 90000 ints), so ZXing can read the text back and the test checks content rather
		// than drawing.
		int[] px = new int[code.getWidth() * code.getHeight()];
		code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String shown = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText();
		// Phone, network name and password are joined by newlines; the padded " pw123 " must come
		// out trimmed.
		assertEquals(host.phone + "\nTelrerex-Home\npw123", shown);
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.toConfirmBtn).performClick();

		next.performClick();
		assertEquals("连接中...", text(a.findViewById(R.id.iconTxt1)));
		String device = host.device();
		// The wizard finishing is the sign that the joined device was handled; the main screen
		// then shows its name.
		TestHost.waitFor(a::isFinishing);
		assertEquals(device, text(main.findViewById(R.id.roomNametxt)));
	}

	@Test
	public void hearNothingHelpsThenRedLightStartsOver() {
		// Set before the activity is built so the notice is skipped; the next assertion accepts
		// either no dialog or one with a different title.
		RuntimeEnvironment.getApplication().getSharedPreferences("telrerex", Context.MODE_PRIVATE).edit()
				.putBoolean("noAlert", true).commit();
		ShebeiAddActivity a = Robolectric.buildActivity(ShebeiAddActivity.class).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown == null || !"您需要".equals(shadowOf(shown).getTitle()));
		Button next = (Button) a.findViewById(R.id.toNextBtn);
		Button nothing = (Button) a.findViewById(R.id.toNothingBtn);
		nothing.performClick();
		assertEquals("没听到任何声音", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Three clicks reach the code step, whose dialog offers the button that stores
		// noAlertCode.
		next.performClick();
		next.performClick();
		next.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.noAlertCodeBtn).performClick();
		assertTrue(a.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getBoolean("noAlertCode", false));
		next.performClick();
		// On the last step the next button hides and the other button is relabelled; its confirm
		// dialog's positive button restarts the wizard at tag "1".
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals("看见红灯闪烁", nothing.getText().toString());
		nothing.performClick();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("看见红灯闪烁", shadowOf(retry).getTitle());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", next.getTag());
		assertEquals(View.VISIBLE, next.getVisibility());
		String first = text(a.findViewById(R.id.iconTxt1));
		assertTrue(first.startsWith("将您的") && first.endsWith("设备连上电源"));
	}

	@Test
	public void codeStepOutlivesALeaveAndTheBlinkEndsWithTheScreen() {
		// With both flags set and the network name passed as the m_chooseNameString extra, a
		// single click reaches step "4" with no dialog in the way.
		RuntimeEnvironment.getApplication().getSharedPreferences("telrerex", Context.MODE_PRIVATE).edit()
				.putBoolean("noAlert", true).putBoolean("noAlertCode", true).commit();
		ActivityController<ShebeiAddActivity> c = Robolectric.buildActivity(ShebeiAddActivity.class,
				new Intent().putExtra("m_chooseNameString", "Cafe")).setup();
		ShebeiAddActivity a = c.get();
		Button next = (Button) a.findViewById(R.id.toNextBtn);
		((EditText) a.findViewById(R.id.userPwdTxt)).setText("pw123");
		next.performClick();
		assertEquals("4", next.getTag());
		// A full pause, stop, restart cycle on the same instance must keep the step tag and the
		// code layout.
		c.pause().stop().restart().start().resume();
		assertEquals("4", next.getTag());
		assertEquals(View.VISIBLE, a.findViewById(R.id.iconLayout).getVisibility());

		next.performClick();
		// Two seconds of idling lets the light messages start cycling; after destroy, neither
		// message may remain queued on the static handler.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		c.pause().stop().destroy();
		assertFalse(ShebeiAddActivity.mHandler.hasMessages(ShebeiAddActivity.setRedLight));
		assertFalse(ShebeiAddActivity.mHandler.hasMessages(ShebeiAddActivity.setNoLight));
	}

	@Test
	public void networkPickedFromTheScanReturnsToTheWifiStep() {
		RuntimeEnvironment.getApplication().getSharedPreferences("telrerex", Context.MODE_PRIVATE).edit()
				.putBoolean("noAlert", true).commit();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Two entries share the name "Office", one has an empty name and one is "Cafe"; the
		// chooser is expected to list 2 rows, with "Cafe" at position 1.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "", -50, 2412),
				ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "", -60, 2437),
				ShadowScanResult.newInstance("", "00:00:00:00:00:03", "", -60, 2437),
				ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:04", "", -70, 2462)));
		ShebeiAddActivity a = Robolectric.buildActivity(ShebeiAddActivity.class).setup().get();
		a.findViewById(R.id.userwifiLayout).performClick();
		// Opening the chooser finishes the wizard, so the return trip yields a new
		// ShebeiAddActivity instance.
		assertTrue(a.isFinishing());
		WifiChooseActivity chooser = DeviceHost.next(a, WifiChooseActivity.class);
		ListView list = (ListView) chooser.findViewById(R.id.wifiListView);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		chooser.findViewById(R.id.topleftimg).performClick();
		ShebeiAddActivity back = DeviceHost.next(chooser, ShebeiAddActivity.class);
		assertEquals("Cafe", text(back.findViewById(R.id.wifiTxt)));
		// The returned instance opens on step "3" with the input layout showing the picked name.
		assertEquals("3", back.findViewById(R.id.toNextBtn).getTag());
		assertEquals(View.VISIBLE, back.findViewById(R.id.inputLayout).getVisibility());
	}
}

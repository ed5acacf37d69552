package com.telrerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrerex.R;
import com.telrerex.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The device tests' host: the app's user logged in on the main screen, home devices played on the chat stand-in, a camera fed with frames. */
final class DeviceHost {
	final String phone = TestHost.newPhone();
	final ActivityController<TelrerexActivity> main;
	private final XmppClient client = new XmppClient();
	private final List<Long> played = new ArrayList<Long>();

	DeviceHost() {
		TestHost.server();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		// The handle is static and outlives an activity, so the wait needs a value different from
		// the one before setup; a handle left over from an earlier start would otherwise pass at
		// once.
		final long before = TelrerexActivity.m_xmppHandle;
		main = Robolectric.buildActivity(TelrerexActivity.class).setup();
		TestHost.waitFor(() -> TelrerexActivity.m_xmppHandle != before && TelrerexActivity.m_xmppHandle != 0L
				&& TelrerexActivity.m_xmppClient.IsConnected(TelrerexActivity.m_xmppHandle));
	}

	/** A home device that has joined the Wi-Fi and asks the user to be its friend (what the wizard's QR code leads to). */
	String device() {
		// Each call gets a fresh phone number behind the "k", so two devices in one test never
		// share an id.
		final String id = "k" + TestHost.newPhone();
		long h = client.Create("203.0.113.10", id, "x");
		client.Login(h);
		// Kept so close() releases every handle this host created.
		played.add(h);
		client.AddFriend(h, phone, "", "");
		// The app accepts the request on its own; the id is only useful once it appears in the
		// contact list.
		TestHost.waitFor(() -> FamilyHost.contact(id) != null);
		return id;
	}

	/** Starts the activity the given one has just started. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// This takes the intent off the shadow's queue, so a second call sees the next start. With
		// nothing started it is null, and the next line fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the preview surface come up, so the screen opens its camera. */
	static Camera camera(CaptureActivity capture) {
		SurfaceView view = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Robolectric's fake holder never creates a surface by itself, so each registered callback
		// is told here; only then does the screen open its camera.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(view.getHolder());
		}
		// Read by field name, so renaming the screen's "camera" field breaks this helper.
		return ReflectionHelpers.getField(capture, "camera");
	}

	/** Hands the camera one NV21 preview frame showing the text as a QR code (or nothing when text is null). */
	static void frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes; 640x480 gives 307200
		// + 153600 = 460800.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, 0, w * h, (byte) 200);
		// Luma 200 with chroma 128 is a plain light grey with no colour, so only the dark modules
		// stand out.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		if (text != null) {
			// The code is half the shorter edge and centred; at 640x480 it is 240 square, offset
			// by 200 across and 120 down.
			int side = Math.min(w, h) / 2;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (m.get(x, y)) {
						// Only luma is darkened; the chroma stays neutral.
						nv21[(y + (h - side) / 2) * w + x + (w - side) / 2] = 20;
					}
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** Waits until the AsyncTasks started so far have done their background work (they run one after another). */
	static void drainTasks() {
		final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		// The serial executor runs tasks in order, so this marker runs after everything queued
		// before it. Tasks sent to another executor are not waited for.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestHost.waitFor(done::get);
	}

	/** My devices, as the user reaches it: the "me" screen's device row. */
	static MyDeviceListActivity deviceList() {
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.deviceLayout).performClick();
		return next(me, MyDeviceListActivity.class);
	}

	/** The names the device list shows, once it holds the given one. */
	static List<String> names(MyDeviceListActivity list, String wanted) {
		final android.widget.ListView view = (android.widget.ListView) list.findViewById(R.id.deviceListView);
		final List<String> names = new ArrayList<String>();
		TestHost.waitFor(() -> {
			// Cleared on every poll so retries do not pile up duplicate names.
			names.clear();
			for (int i = 0; i < view.getAdapter().getCount(); i++) {
				// Rows are built fresh through the adapter rather than read from laid-out
				// children, so no layout pass is needed.
				android.view.View row = view.getAdapter().getView(i, null, view);
				names.add(((android.widget.TextView) row.findViewById(R.id.tk_NameTxt)).getText().toString());
			}
			// With wanted null the first read is returned, even an empty one.
			return wanted == null || names.contains(wanted);
		});
		return names;
	}

	/** A device's settings, as the user reaches them: a tap on its row in my devices. */
	static MyDeviceSettingActivity settings(String name) {
		MyDeviceListActivity list = deviceList();
		int row = names(list, name).indexOf(name);
		android.widget.ListView view = (android.widget.ListView) list.findViewById(R.id.deviceListView);
		// The row index serves as both position and id; no row view is passed.
		view.performItemClick(null, row, row);
		return next(list, MyDeviceSettingActivity.class);
	}

	void close() {
		// Played handles are released before the main screen is torn down.
		for (long h : played) {
			client.Release(h);
		}
		main.pause().stop().destroy();
	}
}

/*
 * Robolectric tests of MutilMediaView and its screen, driven through MainScreen, which opens the
 * screen, adds devices and reads texts. They cover device pages and swiping, landscape with pinch,
 * tap and double tap, snapshots, and room readings. drawInto swaps the view's surface holder, by
 * reflection, for a proxy that hands out a canvas on an 800x480 bitmap and keeps the position and
 * size of the last frame, so width can measure zoom. touch and fingers build single- and
 * multi-pointer events.
 */
package com.telrerex.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.activity.MainScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MutilMediaCtrlTest {
	/**
	 * One MainScreen per test; close releases it after each test.
	 */
	private final MainScreen m = new MainScreen();

	@After
	public void close() {
		m.close();
	}

	private static void touch(View v, int action, float x) {
		// Single-pointer event at (x, 10), with the same down time and event time.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
	}

	private MutilMediaView video() {
		return m.a.findViewById(R.id.hotimgSurfaceView);
	}

	/** 2.1/2.2: each device is a page with its online state and video; a swipe switches to the next device. */
	@Test
	public void devicePagesShowVideoAndSwipe() {
		m.open(true).surface();
		String first = m.device("a");
		// The page text reads position over count: 1/2 after the first device, 1/3 after the
		// second.
		m.waitText(R.id.pagePositionTxt, "1/2");
		assertEquals(first, m.text(R.id.roomNametxt));
		assertEquals("在线", m.text(R.id.onLinetxt));
		TestHost.waitFor(() -> video().IsReceiveVedio());
		String second = m.device("b");
		m.waitText(R.id.pagePositionTxt, "1/3");
		int w = video().getWidth();
		// A quick fling: the host's surface gives no canvas, so the drag animation would never end.
		touch(video(), MotionEvent.ACTION_DOWN, w - 5);
		touch(video(), MotionEvent.ACTION_MOVE, w - 7);
		touch(video(), MotionEvent.ACTION_UP, 5);
		m.waitText(R.id.pagePositionTxt, "2/3");
		assertEquals(second, m.text(R.id.roomNametxt));
		TestHost.waitFor(() -> video().IsReceiveVedio());
		// Logging the second device out through its handle in m.other turns its page to the
		// offline text.
		m.other.Logout(m.handleOf.get(second));
		m.waitText(R.id.onLinetxt, "离线");
	}

	/** The host's surface gives no canvas: this holder gives the draw loop one each frame and keeps where the frame was drawn. */
	private void drawInto(AtomicReference<String> where) throws Exception {
		Bitmap bm = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class}, (p, method, args) -> {
			// Any call other than lockCanvas is handled as the unlock call, with the drawn canvas
			// as its first argument.
			if (method.getName().equals("lockCanvas")) {
				return new Canvas(bm);
			}
			// Only the part of the shadow canvas description from its last " at (" is kept, which
			// holds the frame's position and size for width to parse.
			String d = shadowOf((Canvas) args[0]).getDescription();
			where.set(d.substring(d.lastIndexOf(" at (")));
			return null;
		});
		// The view's surface holder field is private, so it is replaced by reflection.
		Field f = MutilMediaView.class.getDeclaredField("m_surfaceHolder");
		f.setAccessible(true);
		f.set(video(), h);
	}

	private static float width(String drawn) {
		// Keeps only the number after width=, e.g. a description containing width=800.0 gives
		// 800.0.
		return Float.parseFloat(drawn.replaceAll(".*width=([0-9.]+).*", "$1"));
	}

	/**
	 * Builds a touchscreen event with one finger per x value, pointer ids counting up from 0, all
	 * at y 200.
	 */
	private static MotionEvent fingers(int action, float... x) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = x[i];
			pc[i].y = 200;
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** 2.3: turning the phone with video on goes landscape; there a pinch zooms the picture, a tap shows the top bar and back returns to portrait. */
	@Test
	public void landscapeOnConnectedDevice() throws Exception {
		m.accelerometer().open(true).surface();
		m.device("");
		// The test waits for m.a.m_anzhushuohua_Enable before turning the phone sideways.
		TestHost.waitFor(() -> m.a.m_anzhushuohua_Enable);
		m.turnSideways();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.a.getRequestedOrientation());
		// A copy of the current configuration, set to landscape, is passed to the controller so
		// the activity lays out as in landscape.
		Configuration land = new Configuration(m.a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		m.c.configurationChange(land);
		assertEquals(View.GONE, m.a.findViewById(R.id.holdtoSpeekLayout).getVisibility());
		AtomicReference<String> drawn = new AtomicReference<>();
		// The first frame drawn after the holder swap is the unzoomed picture that later widths
		// are compared with.
		drawInto(drawn);
		TestHost.waitFor(() -> drawn.get() != null);
		String whole = drawn.get();
		video().dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 300));
		// The second finger goes down at index 1, shifted into the action; the fingers then spread
		// from 200 to 400 to 600 px apart, which is a pinch outward.
		video().dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500));
		video().dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 200, 600));
		video().dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100, 700));
		video().dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 700));
		video().dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 100));
		TestHost.waitFor(() -> width(drawn.get()) > width(whole));
		touch(video(), MotionEvent.ACTION_DOWN, 20);
		touch(video(), MotionEvent.ACTION_UP, 20);
		// A tap counts once the time for a second tap has passed.
		shadowOf(m.a.getMainLooper()).idleFor(Duration.ofMillis(300));
		TestHost.waitFor(() -> m.a.findViewById(R.id.topLayoutLand).getVisibility() == View.VISIBLE);
		// Back from landscape requests portrait again.
		m.a.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m.a.getRequestedOrientation());
	}

	/** 2.3: in landscape a double tap zooms the picture, also before any pinch, and is not taken as a tap that shows the top bar. */
	@Test
	public void landscapeDoubleTapZooms() throws Exception {
		m.accelerometer().open(true).surface();
		m.device("");
		TestHost.waitFor(() -> m.a.m_anzhushuohua_Enable);
		m.turnSideways();
		Configuration land = new Configuration(m.a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		m.c.configurationChange(land);
		AtomicReference<String> drawn = new AtomicReference<>();
		drawInto(drawn);
		TestHost.waitFor(() -> drawn.get() != null);
		String whole = drawn.get();
		long t = SystemClock.uptimeMillis();
		// Two taps at the same point, 100 ms apart and each 50 ms long, form a double tap.
		for (long at : new long[]{t, t + 100}) {
			video().dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 20, 10, 0));
			video().dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 20, 10, 0));
		}
		TestHost.waitFor(() -> width(drawn.get()) > width(whole));
		// Idling 400 ms lets any pending single-tap action run, so a still-hidden top bar shows
		// the double tap was not also taken as a tap.
		shadowOf(m.a.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNotEquals(View.VISIBLE, m.a.findViewById(R.id.topLayoutLand).getVisibility());
	}

	/** 2.6: the camera icon saves the device picture as a JPEG. */
	@Test
	public void snapshotSavesDevicePicture() {
		m.open(true).surface();
		m.device("");
		TestHost.waitFor(() -> video().IsReceiveVedio());
		// Snapshots are counted in the telrerex folder of external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "telrerex");
		int before = count(dir);
		m.a.findViewById(R.id.imageView_camera).performClick();
		assertEquals("截图已保存到系统相册", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, count(dir));
	}

	private static int count(File dir) {
		// Counts files named ZXcapture...jpg; a folder that does not exist yet counts as 0.
		String[] l = dir.list((d, n) -> n.startsWith("ZXcapture") && n.endsWith(".jpg"));
		return l == null ? 0 : l.length;
	}

	/** 2.7: room readings the sensor server reports for the device show on its page. */
	@Test
	public void roomReadingsFromSensor() throws Exception {
		File data = m.deviceData("");
		m.open(true).surface();
		// Writes a sensor line for device k plus the phone once the screen is open; the page must
		// then show 22℃, 58% and -- for it.
		Files.write(data.toPath(), ("sensor k" + m.phone + " 21.6 58 0\n").getBytes("UTF-8"));
		m.device("");
		m.waitText(R.id.hottxt, "22℃");
		assertEquals("58%", m.text(R.id.shidutxt));
		assertEquals("--", m.text(R.id.kongqitxt));
	}

	/** 2.7: with no sensor reading, the page asks getLastedEnvData.action for the device's last readings. */
	@Test
	public void roomReadingsFromServer() throws Exception {
		m.deviceData("");
		m.open(true).surface();
		String dev = "k" + m.phone;
		// The readings are registered on the stub server before the device is added, so the page's
		// request finds them.
		stubserver.StubServer.envData(dev, "2", "19");
		stubserver.StubServer.envData(dev, "3", "40");
		stubserver.StubServer.envData(dev, "1", "80");
		m.device("");
		m.waitText(R.id.hottxt, "19℃");
		assertEquals("40%", m.text(R.id.shidutxt));
		assertEquals("80", m.text(R.id.kongqitxt));
	}
}

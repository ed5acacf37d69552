package com.telrerex.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen opened from a stored login, and what the tests play around it: the phone's network,
 * the video surface the system creates, and other accounts (devices, family) on the chat stand-in.
 * Close it in @After: the main screen's statics and the stand-ins outlive a test.
 */
public final class MainScreen {
	public final String phone = TestHost.newPhone();
	public ActivityController<TelrerexActivity> c;
	public TelrerexActivity a;
	public final XmppClient other = new XmppClient();
	private final List<Long> handles = new ArrayList<>();
	public final Map<String, Long> handleOf = new HashMap<>();

	public static ConnectivityManager network() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public MainScreen open(boolean wifi) {
		TestHost.server();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		if (wifi) {
			NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(network()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
			shadowOf(network()).setActiveNetworkInfo(ni);
		}
		// StartActivity makes the app's folder at launch, but Customer fixes its paths at class load
		// and Robolectric gives each test a new external storage directory.
		new File(Environment.getExternalStorageDirectory(), "telrerex").mkdirs();
		c = Robolectric.buildActivity(TelrerexActivity.class).setup();
		a = c.get();
		waitLogin();
		return this;
	}

	public static void waitLogin() {
		TestHost.waitFor(() -> TelrerexActivity.m_xmppHandle != 0L && TelrerexActivity.m_sensorHandle != 0L
				&& TelrerexActivity.m_xmppClient.IsConnected(TelrerexActivity.m_xmppHandle));
	}

	private Sensor accelerometer;
	private String deviceFile;

	/** The phone's accelerometer; added before the screen opens, so that the screen listens to it. */
	public MainScreen accelerometer() {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
		return this;
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The user turns the phone on its side. */
	public void turnSideways() {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
	}

	/** What the home devices report from now on (stubs/device-data.txt's format), until close(). */
	public File deviceData(String lines) throws IOException {
		File data = File.createTempFile("device", ".txt");
		Files.write(data.toPath(), lines.getBytes("UTF-8"));
		if (deviceFile == null) {
			deviceFile = System.getProperty("stubs.device.file");
		}
		System.setProperty("stubs.device.file", data.getPath());
		return data;
	}

	/** The system's part: the video surface comes up. */
	public MainScreen surface() {
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(a.findViewById(R.id.hotimgSurfaceView))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
			cb.surfaceCreated(h);
		}
		return this;
	}

	/** Another account logged in on the chat stand-in. */
	public long login(String account) {
		long h = other.Create("203.0.113.10", account, "x");
		handles.add(h);
		handleOf.put(account, h);
		other.Login(h);
		return h;
	}

	/** A home device that comes online and asks the user to be its friend (as after the add-device wizard). */
	public String device(String suffix) {
		String dev = "k" + phone + suffix;
		other.AddFriend(login(dev), phone, "", "");
		return dev;
	}

	public String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public void waitText(int id, String s) {
		TestHost.waitFor(() -> s.equals(text(id)));
	}

	private boolean stopped;

	/** The user leaves the main screen (it logs out and releases its clients). */
	public void stop() {
		c.pause().stop();
		stopped = true;
	}

	/** The user comes back to it. */
	public void restart() {
		c.restart().resume();
		stopped = false;
	}

	/** Stops the screen so that it logs out (its statics decide how the next main screen logs in). */
	public void close() {
		if (c != null && stopped) {
			restart();
		}
		if (c != null && !a.isFinishing()) {
			c.pause().stop();
		}
		if (c != null) {
			c.destroy();
		}
		for (long h : handles) {
			other.Release(h);
		}
		if (deviceFile != null) {
			System.setProperty("stubs.device.file", deviceFile);
		}
	}
}

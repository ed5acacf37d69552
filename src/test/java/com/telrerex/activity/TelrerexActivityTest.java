package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.sybetor.xmeeting.CallEnhancement;
import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Record;
import com.telrerex.bean.common.FriendInfo;
import com.telrerex.http.RecordHttp;
import com.telrerex.view.AudioRecorder;
import com.telrerex.view.TelrerexDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main-screen tests. Each test uses its own MainScreen helper, closed after the test.
 */
@RunWith(RobolectricTestRunner.class)
public class TelrerexActivityTest {
	private final MainScreen m = new MainScreen();

	@After
	public void close() {
		m.close();
	}

	/** Whether a dialog with this message is showing. */
	static boolean shown(String message) {
		// Only dialogs still showing count. String.valueOf turns a null message into "null", so it
		// never matches and never throws.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	/** The main screen listens to the accelerometer while it lives and lets go of it when destroyed. */
	@Test
	public void accelerometerIsLetGoAtDestroy() {
		m.accelerometer().open(true);
		SensorManager sensors = (SensorManager) m.a.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		// The accelerometer listener must be gone once the screen is destroyed.
		m.c.pause().stop().destroy();
		m.c = null;
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** 1.9: the main screen logs in to the stand-ins; off Wi-Fi it warns, and a lost network is told. */
	@Test
	public void logsInAndWatchesTheNetwork() {
		m.open(false);
		TestHost.waitFor(() -> shown("当前不在wifi网络情况下播放视频,对手机流量有一定的消耗,是否继续？"));
		// A disconnected mobile network, no active network and the connectivity broadcast together
		// must raise the no-network warning.
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		shadowOf(MainScreen.network()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
		shadowOf(MainScreen.network()).setActiveNetworkInfo(null);
		m.a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestHost.waitFor(() -> shown("当前无网络连接,请检查网络后使用."));
	}

	/** 1.7: the same account logging in elsewhere sends the user back to the login screen with its notice. */
	@Test
	public void loginElsewhereReturnsToLoginScreen() {
		m.open(true);
		m.login(m.phone);
		TestHost.waitFor(() -> shadowOf(m.a).peekNextStartedActivity() != null);
		Intent next = shadowOf(m.a).getNextStartedActivity();
		assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
		// The stored phone is emptied. The notice shows only once the landing screen is built from
		// that intent.
		assertEquals("", m.a.getSharedPreferences("telrerex", Context.MODE_PRIVATE).getString("landed_phone", null));
		Robolectric.buildActivity(LandingActivity.class, next).setup();
		assertTrue(shown("该帐号已经在其它地方重新登陆了..."));
	}

	/** 2.4: once video comes, a tap calls the device; the speak result turns the button to hang up. */
	@Test
	public void talkWithDevice() throws Exception {
		m.open(true).surface();
		m.device("");
		// The speak button does nothing until video has enabled it.
		TestHost.waitFor(() -> m.a.m_anzhushuohua_Enable);
		m.a.findViewById(R.id.holdtoSpeekLayout).performClick();
		assertEquals("拨号中...", m.text(R.id.holdtoSpeekTxt));
		// The speak result comes in off the main thread, so real time passes before the looper is
		// advanced by 600 ms.
		Thread.sleep(700);
		shadowOf(m.a.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals("挂断", m.text(R.id.holdtoSpeekTxt));
		m.a.findViewById(R.id.holdtoSpeekLayout).performClick();
		assertEquals("通话已结束!", ShadowToast.getTextOfLatestToast());
		assertEquals("拨号", m.text(R.id.holdtoSpeekTxt));
	}

	private static void touch(View v, int action, float y) {
		// Touches at x 2. A negative y is above the view.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 2, y, 0));
	}

	/** 2.4: the call sends the voice at the level spoken, also without echo cancelling, and a call after one stopped has its voice too. */
	@Test
	public void callSendsVoiceAtItsLevel() throws Exception {
		// The microphone hears a steady level of 1000.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				// Writes little-endian 16-bit samples: low byte 0xE8 and high byte 0x03 give
				// 0x03E8 = 1000. The bound i + 1 keeps each pair inside the buffer, and an odd
				// last byte is left as it was.
				for (int i = off; i + 1 < off + n; i += 2) {
					b[i] = (byte) 0xE8;
					b[i + 1] = 0x03;
				}
				return n;
			}
		});
		for (int call = 0; call < 2; call++) {
			AtomicInteger frames = new AtomicInteger();
			AtomicInteger level = new AtomicInteger();
			CallEnhancement c = new CallEnhancement(2, 2, 0.6, AudioManager.STREAM_MUSIC, false) {
				@Override
				public void CallVoiceOutput(short seq, short size, byte[] data) {
					// Sample bytes 100 and 101 are read little-endian. The & 0xFF keeps the low
					// byte from sign-extending, and the cast to short keeps the sign.
					level.set((short) (data[100] & 0xFF | data[101] << 8));
					frames.incrementAndGet();
				}
			};
			// Echo cancelling is off, and the level must still come through.
			c.EnableEcho(false);
			int from = frames.get();
			// More than 60 frames must pass. The second loop shows that a call made after StopCall
			// still sends voice, within 10 of 1000.
			TestHost.waitFor(() -> frames.get() > from + 60);
			c.StopCall();
			assertEquals(1000, level.get(), 10);
		}
	}

	/** 2.5: when the message file can't be opened (its folder is missing), stopping the recording still returns. */
	@Test
	public void messageWithoutFolderStillStops() throws Exception {
		AudioRecorder r = AudioRecorder.getInstance();
		r.setAudioRecorder_FileName("missing/zx1");
		r.Set_recordMode(AudioRecorder.MODE_LIUYAN);
		r.StartRecord();
		// Stopping runs on its own thread with a 10-second join, so a hang fails the test instead
		// of blocking it.
		Thread stop = new Thread(r::StopRecord);
		stop.start();
		stop.join(10000);
		assertFalse(stop.isAlive());
	}

	/** 2.5: frames handed to the message file a pair at a time all stay in it. */
	@Test
	public void messageFileKeepsEveryPair() {
		// The folder is created here, unlike the missing one above, so the file can be opened.
		new File(Environment.getExternalStorageDirectory(), "telrerex").mkdirs();
		AudioRecorder r = AudioRecorder.getInstance();
		r.setAudioRecorder_FileName("pairs");
		File f = new File(Environment.getExternalStorageDirectory(), "telrerex/pairs.g7221");
		r.RecordRawDataTOFile(new byte[320]);
		r.RecordRawDataTOFile(new byte[320]);
		// The file must be non-empty after the first pair and grow after the second.
		long one = f.length();
		r.RecordRawDataTOFile(new byte[320]);
		r.RecordRawDataTOFile(new byte[320]);
		assertTrue(one > 0 && f.length() > one);
	}

	/** Echo canceller: one released can be set up again. */
	@Test
	public void echoCancellerSetUpAgainAfterRelease() {
		AudioRecorder r = AudioRecorder.getInstance();
		assertTrue(r.initAEC(1));
		assertTrue(r.release());
		// Set up again after release, here with a different argument.
		assertTrue(r.initAEC(2));
		r.release();
	}

	/** 2.5: a held "留言" records a voice message that is sent to the device shown; one slid off is cancelled, and the phone still turns (2.3). */
	@Test
	public void voiceMessageReachesDevice() throws Exception {
		m.accelerometer().open(true).surface();
		String dev = m.device("");
		TestHost.waitFor(() -> m.a.m_anzhuliuyan_Enable);
		File inbox = Files.createTempDirectory("inbox").toFile();
		m.other.SetFileReceivePath(m.handleOf.get(dev), inbox.getPath());
		View liuyan = m.a.findViewById(R.id.holdtoLiuyanLayout);
		// Down, long click, move and a 500 ms hold, then release inside the view, sends the
		// message.
		touch(liuyan, MotionEvent.ACTION_DOWN, 2);
		liuyan.performLongClick();
		touch(liuyan, MotionEvent.ACTION_MOVE, 2);
		Thread.sleep(500);
		touch(liuyan, MotionEvent.ACTION_UP, 2);
		TestHost.waitFor(() -> inbox.list().length == 1);
		File got = inbox.listFiles()[0];
		assertTrue(got.getName().matches("zx\\d+\\.g7221"));
		assertTrue(got.length() > 0 && got.length() % 60 == 0);
		touch(liuyan, MotionEvent.ACTION_DOWN, 2);
		liuyan.performLongClick();
		// Sliding to y -80, above the view, cancels the message instead of sending it.
		touch(liuyan, MotionEvent.ACTION_MOVE, -80);
		touch(liuyan, MotionEvent.ACTION_UP, -80);
		assertEquals("已经取消留言!", ShadowToast.getTextOfLatestToast());
		m.turnSideways();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.a.getRequestedOrientation());
	}

	/** 1.9: the warning dialog's button or the back key closes it for good, and a one-button warning after a two-button one has one button. */
	@Test
	public void dialogButtonClosesAndNoneLingers() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// One dialog object is reused. After a two-button show, a one-button show must hide the
		// negative button.
		TelrerexDialog d = new TelrerexDialog(act, null);
		d.show("温馨提示", "a", "设置wifi", "继续播放");
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> !first.isShowing());
		assertFalse(d.isShow());
		d.show("温馨提示", "b", "确定");
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, second.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// cancel() is what the back key does.
		second.cancel();
		TestHost.waitFor(() -> !second.isShowing());
		assertFalse(d.isShow());
	}

	/** 2.8: on the add-device page (the only page without devices) a tap opens the add-device wizard. */
	@Test
	public void addDevicePageOpensWizard() {
		m.open(true).surface();
		// "1/1" means only the add page is there, with no devices.
		m.waitText(R.id.pagePositionTxt, "1/1");
		m.a.findViewById(R.id.hotimgSurfaceView).performClick();
		assertEquals(ShebeiAddActivity.class.getName(), shadowOf(m.a).getNextStartedActivity().getComponent().getClassName());
	}

	/** A health record made through the app's RecordHttp; the server has no measurement for it yet. */
	static int record(String phone, String name) {
		RecordHttp http = new RecordHttp();
		// Status 0 is success. With duplicate names, the first match wins; a name that is missing
		// fails with that name.
		assertEquals(0, http.addDangan(name, phone).getStatus());
		for (Record rd : http.getRecordList(new ArrayList<Record>(), phone)) {
			if (name.equals(rd.getRecordName())) {
				return rd.getRecordId();
			}
		}
		throw new AssertionError(name);
	}

	private View galleryItem(int position) {
		Gallery g = m.a.findViewById(R.id.healthGallery);
		// A null convertView builds a fresh item from the adapter's current data.
		return g.getAdapter().getView(position, null, g);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A weight saved for a record through the app's RecordHttp. */
	private static void weigh(int id, String kg) {
		Record rd = new RecordHttp().getRecordDetail(id);
		rd.setWeight(kg);
		assertEquals(0, new RecordHttp().modifyRecord(rd).getStatus());
	}

	/**
	 * 2.9: the health gallery lists the user's records with the last blood pressure and pulse the
	 * server keeps and the weight last saved, also after the user leaves and returns.
	 */
	@Test
	public void healthGalleryListsRecords() throws Exception {
		TestHost.server();
		stubserver.StubServer.addUser(m.phone, "secret1");
		int id = record(m.phone, "爷爷");
		record(m.phone, "奶奶");
		weigh(id, "70");
		// This line gives the record 135/88 and a pulse of 76.
		m.deviceData("nibp " + id + " 135 88 76 0\n");
		m.open(true);
		Gallery g = m.a.findViewById(R.id.healthGallery);
		TestHost.waitFor(() -> g.getAdapter().getCount() == 2);
		TestHost.waitFor(() -> "70 kg".equals(text(galleryItem(0), R.id.tizhongNumTxt)));
		assertEquals("135/88", text(galleryItem(0), R.id.xueyatxt));
		assertEquals("76", text(galleryItem(0), R.id.xinlvNumTxt));
		m.stop();
		// The weight changes while the screen is stopped and must show after the restart. A record
		// with no reading shows "-/-", "--" and "0 kg".
		weigh(id, "72");
		m.restart();
		TestHost.waitFor(() -> "72 kg".equals(text(galleryItem(0), R.id.tizhongNumTxt)));
		assertEquals("135/88", text(galleryItem(0), R.id.xueyatxt));
		View second = galleryItem(1);
		assertEquals("奶奶", text(second, R.id.famliyNameTxt));
		assertEquals("2/2", text(second, R.id.pagePositionTxt));
		assertEquals("-/-", text(second, R.id.xueyatxt));
		assertEquals("--", text(second, R.id.xinlvNumTxt));
		assertEquals("0 kg", text(second, R.id.tizhongNumTxt));
	}

	/** 2.10: a chat message from the family raises the unread badge. */
	@Test
	public void unreadChatCount() {
		m.open(true);
		String mum = TestHost.newPhone();
		long h = m.login(mum);
		m.other.AddFriend(h, m.phone, "", "");
		TestHost.waitFor(() -> m.other.IsOnline(h, m.phone) && m.other.GetFriendCount(h) == 1);
		m.other.SendChart(h, "", m.phone, "吃饭了吗");
		m.waitText(R.id.newMsgTxt, "1");
		assertEquals(View.VISIBLE, m.a.findViewById(R.id.newMsgTxt).getVisibility());
	}

	// ---- rules the jobs rest on ----

	/** Buffer decoding: a device alias longer than 255 UTF-8 bytes comes through the 1026-byte buffer whole. */
	@Test
	public void longDeviceAliasDecodesWhole() {
		m.open(true);
		String dev = m.device("");
		m.waitText(R.id.pagePositionTxt, "1/2");
		StringBuilder name = new StringBuilder();
		// 90 × '客' at 3 UTF-8 bytes each is 270 bytes, above 255.
		for (int i = 0; i < 90; i++) {
			name.append('客');
		}
		FriendInfo f = new FriendInfo();
		f.setFriendID(dev);
		f.setFriendNickNameToChangeString(name.toString());
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_FRIEND_NICK_NAME_CHANGE, f));
		m.waitText(R.id.roomNametxt, name.toString());
	}

	/** Roster rebuild: a device that is no longer a friend leaves the pager. */
	@Test
	public void deletedDeviceLeavesPager() {
		m.open(true);
		String dev = m.device("");
		m.waitText(R.id.pagePositionTxt, "1/2");
		// Sent with the device id. Afterwards only the add page remains, with no room name.
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(34, dev));
		m.waitText(R.id.pagePositionTxt, "1/1");
		assertEquals("", m.text(R.id.roomNametxt));
	}

	/** Re-login after Release: stopping releases the clients; starting again logs in anew without kicking itself. */
	@Test
	public void reLoginAfterRelease() {
		m.open(true);
		m.device("");
		m.waitText(R.id.pagePositionTxt, "1/2");
		long old = TelrerexActivity.m_xmppHandle;
		// Stopping must zero the sensor handle. Restarting must log in with a new handle, leave
		// the old one disconnected, show "在线" and start no other screen.
		m.stop();
		assertEquals(0L, TelrerexActivity.m_sensorHandle);
		m.restart();
		TestHost.waitFor(() -> TelrerexActivity.m_xmppHandle != old);
		MainScreen.waitLogin();
		assertFalse(TelrerexActivity.m_xmppClient.IsConnected(old));
		m.waitText(R.id.pagePositionTxt, "1/2");
		assertEquals("在线", m.text(R.id.onLinetxt));
		assertEquals(null, shadowOf(m.a).peekNextStartedActivity());
	}

	/** A blood-pressure reading from the sensor server updates its record when another screen asks the stopped main screen to log in. */
	@Test
	public void nibpCallbackUpdatesRecord() throws Exception {
		TestHost.server();
		stubserver.StubServer.addUser(m.phone, "secret1");
		record(m.phone, "外公");
		int id = record(m.phone, "外婆");
		m.open(true);
		Gallery g = m.a.findViewById(R.id.healthGallery);
		TestHost.waitFor(() -> g.getAdapter().getCount() == 2);
		m.stop();
		m.deviceData("nibp " + id + " 135 88 76 0\n");
		// The request comes while the main screen is stopped, and "1" is its argument.
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_CHECK_LOGIN, "1"));
		// Only the callback turns the gallery to the measured record.
		TestHost.waitFor(() -> g.getSelectedItemPosition() == 1);
		assertEquals("135/88", text(galleryItem(1), R.id.xueyatxt));
		assertEquals("76", text(galleryItem(1), R.id.xinlvNumTxt));
	}
}

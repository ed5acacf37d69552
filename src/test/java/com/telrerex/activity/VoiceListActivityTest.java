/*
 * Robolectric tests of the voice list screen against the stub server. Setup logs a fresh phone in
 * through MeHost and uploads two recordings through VoiceHttp: one of 600 patterned bytes and one
 * of 60 zero bytes. open starts the screen and waits until both rows are loaded and the progress
 * bar is gone. tap and longPress act on a row and rebuild the row views, so later getChildAt calls
 * see the current state. The tests cover playback after download; rename, delete and recording;
 * actions following the long-pressed row; choose mode; and a plain-http download.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.bean.Voices;
import com.telrerex.http.VoiceHttp;
import com.telrerex.service.DownloadVoiceTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceListActivityTest {
	/**
	 * Fresh phone number for each test; both uploaded voices are registered under it.
	 */
	private String phone;
	/**
	 * Main-screen controller from the login, taken down after each test in close.
	 */
	private ActivityController<TelrerexActivity> main;
	/**
	 * Content of the first voice; downloads are compared with it byte for byte.
	 */
	private byte[] sound;

	@Before
	public void logInWithTwoVoicesOnTheServer() throws Exception {
		phone = TestHost.newPhone();
		main = MeHost.logIn(phone);
		// 600 bytes = ten codec frames
		sound = new byte[600];
		// Each byte is i*7 truncated to a byte, e.g. index 40 gives 280, stored as 24, so a
		// shifted or cut download shows as a mismatch.
		for (int i = 0; i < sound.length; i++) {
			sound[i] = (byte) (i * 7);
		}
		addVoice("吃药提醒", sound);
		addVoice("量血压", new byte[60]);
	}

	@After
	public void close() {
		// Pause, stop and destroy run in lifecycle order so the main screen does not outlive the
		// test.
		main.pause().stop().destroy();
	}

	/**
	 * Writes the bytes to an .amr file named by nanoTime under the local voice directory, uploads
	 * it, then registers the returned url under the given name for this phone; status 0 means the
	 * server accepted it.
	 */
	private void addVoice(String name, byte[] bytes) throws Exception {
		File f = new File(Customer.LOCAL_voice_PATH, "up" + System.nanoTime() + ".amr");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		VoiceHttp http = new VoiceHttp();
		CodeMsg up = http.uploadVoice(http, f);
		// The bean is built from JSON so that only its name and url are set.
		Voices vc = new Gson().fromJson("{\"name\":\"" + name + "\",\"url\":\"" + up.getUrl() + "\"}", Voices.class);
		assertEquals(0, http.addVoice(vc, phone).getStatus());
	}

	/**
	 * Both uploads must be listed before any test acts, so the wait checks for two rows and a
	 * hidden top progress bar; populateItems then builds the row views so getChildAt returns them.
	 */
	private VoiceListActivity open(Intent intent) {
		VoiceListActivity a = Robolectric.buildActivity(VoiceListActivity.class, intent).setup().get();
		ListView list = (ListView) a.findViewById(R.id.medListView);
		TestHost.waitFor(() -> list.getAdapter().getCount() == 2
				&& a.findViewById(R.id.top_progressBar).getVisibility() == View.GONE);
		shadowOf(list).populateItems();
		return a;
	}

	private static void tap(ListView list, int position) {
		// View, position and id are all the row position, matching what the list passes for a real
		// click.
		list.performItemClick(list.getChildAt(position), position, position);
		// The condition is always true; after the call the rows are rebuilt so visibility and text
		// changes made by the click show up in getChildAt.
		TestHost.waitFor(() -> true);
		shadowOf(list).populateItems();
	}

	private static void longPress(ListView list, int position) {
		// The long-click listener is called directly because performItemClick only reaches the
		// plain click listener.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		TestHost.waitFor(() -> true);
		shadowOf(list).populateItems();
	}

	@Test
	public void myVoicesAreListedAndOneIsPlayedAfterItsDownload() throws Exception {
		// The list is opened the way a user reaches it: the voice row on MeActivity starts
		// VoiceListActivity, and that started intent is replayed.
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.voiceLayout).performClick();
		VoiceListActivity a = open(shadowOf(me).getNextStartedActivity());
		ListView list = (ListView) a.findViewById(R.id.medListView);
		assertEquals("吃药提醒", ((TextView) list.getChildAt(0).findViewById(R.id.tk_NameTxt)).getText().toString());

		AtomicInteger played = new AtomicInteger();
		// Counts the bytes written to any AudioTrack; the listener is removed in finally so it
		// cannot leak into later tests.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			// Tapping selects the row and sets a.vc; the row's left image then plays that voice,
			// downloading it first.
			tap(list, 0);
			list.getChildAt(0).findViewById(R.id.tk_leftImg).performClick();
			TestHost.waitFor(() -> played.get() > 0);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
		// The local copy is named after the last path segment of the voice url, e.g. a url ending
		// /abc.amr is saved as abc.amr under the sound path.
		String name = a.vc.getUrl().substring(a.vc.getUrl().lastIndexOf('/') + 1);
		assertArrayEquals(sound, Files.readAllBytes(new File(Customer.LOCAL_sound_PATH + "/" + name).toPath()));
		assertEquals(6400, played.get());
	}

	@Test
	public void renameDeleteAndRecordChangeOnlyThisScreen() {
		// A plain intent without voiceChoose opens the list in its normal mode.
		VoiceListActivity a = open(new Intent());
		ListView list = (ListView) a.findViewById(R.id.medListView);
		// a long press shows the row's buttons, a tap wires them (and hides them), a long press shows them again
		longPress(list, 0);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.editBtn).getVisibility());
		tap(list, 0);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.editBtn).getVisibility());
		longPress(list, 0);

		list.getChildAt(0).findViewById(R.id.editBtn).performClick();
		// The first item of the edit dialog opens the rename panel, prefilled with the current
		// name.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		EditText newName = (EditText) a.findViewById(R.id.reNameEditText);
		assertEquals(View.VISIBLE, a.findViewById(R.id.renameLayout).getVisibility());
		assertEquals("吃药提醒", newName.getText().toString());
		// A name of only spaces is refused with a toast, and the panel stays open.
		newName.setText("  ");
		a.findViewById(R.id.doneBtn).performClick();
		assertEquals("名称不能为空！", ShadowToast.getTextOfLatestToast());
		newName.setText("早上吃药");
		a.findViewById(R.id.doneBtn).performClick();
		// After the accepted rename, the rows are rebuilt so row 0 shows the new name.
		TestHost.waitFor(() -> true);
		shadowOf(list).populateItems();
		assertEquals(View.GONE, a.findViewById(R.id.renameLayout).getVisibility());
		assertEquals("早上吃药", ((TextView) list.getChildAt(0).findViewById(R.id.tk_NameTxt)).getText().toString());

		longPress(list, 0);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.deleteBtn).getVisibility());
		list.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要删除此音频吗？", shadowOf(sure).getMessage().toString());
		// Confirming deletes the voice; the wait ends once the adapter holds a single row.
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1);

		Button record = (Button) a.findViewById(R.id.startRecordBtn);
		TextView left = (TextView) a.findViewById(R.id.recordingTxt);
		// Start and stop share one button whose text swaps; while recording, the panel is shown
		// and the countdown label follows the main looper, so one idle second gives -00:29.
		record.performClick();
		assertEquals("停止录音", record.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.recordingLayout).getVisibility());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("-00:29", left.getText().toString());
		record.performClick();
		assertEquals("开始录音", record.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.recordingLayout).getVisibility());
		assertEquals("录音完成了~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameAndDeleteActOnTheLongPressedRowAfterAnotherWasTapped() {
		// Tapping row 1 between long presses must not move rename or delete onto it: the rename
		// lands on row 0, row 1 keeps its name, and the later delete leaves only the 60-byte
		// voice.
		VoiceListActivity a = open(new Intent());
		ListView list = (ListView) a.findViewById(R.id.medListView);
		longPress(list, 0);
		tap(list, 0);
		tap(list, 1);
		longPress(list, 0);
		list.getChildAt(0).findViewById(R.id.editBtn).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		((EditText) a.findViewById(R.id.reNameEditText)).setText("早上吃药");
		a.findViewById(R.id.doneBtn).performClick();
		TestHost.waitFor(() -> true);
		shadowOf(list).populateItems();
		assertEquals("早上吃药", ((TextView) list.getChildAt(0).findViewById(R.id.tk_NameTxt)).getText().toString());
		assertEquals("量血压", ((TextView) list.getChildAt(1).findViewById(R.id.tk_NameTxt)).getText().toString());

		tap(list, 1);
		longPress(list, 0);
		list.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("量血压", ((TextView) list.getChildAt(0).findViewById(R.id.tk_NameTxt)).getText().toString());
	}

	@Test
	public void chooseModeHandsTheTappedVoiceToTheReminder() {
		// With voiceChoose set, a tap hands the row's own Voices object to
		// FuyaoTixingAddActivity.vc, shows the row's option mark and keeps the screen open.
		VoiceListActivity a = open(new Intent().putExtra("voiceChoose", true));
		ListView list = (ListView) a.findViewById(R.id.medListView);
		tap(list, 1);
		assertSame(a.vc, FuyaoTixingAddActivity.vc);
		assertEquals("量血压", FuyaoTixingAddActivity.vc.getName());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.voiceOptionImg).getVisibility());
		assertTrue(!a.isFinishing());
	}

	/** 7.5: a recording whose address is plain http is downloaded as well. */
	@Test
	public void aVoiceOnPlainHttpIsDownloaded() throws Exception {
		VoiceListActivity a = open(new Intent());
		tap((ListView) a.findViewById(R.id.medListView), 0);
		String url = a.vc.getUrl().replace(stubserver.StubServer.API_BASE, stubserver.StubServer.UPLOAD_BASE);
		assertTrue(url.startsWith("http://"));
		// saveVoiceToSd is called directly with no context and the screen's handler; the path it
		// returns must hold the original bytes.
		String saved = new DownloadVoiceTask(null, a.mHandler).saveVoiceToSd(url);
		assertArrayEquals(sound, Files.readAllBytes(new File(saved).toPath()));
	}
}

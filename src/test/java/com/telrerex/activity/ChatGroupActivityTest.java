/*
 * Robolectric tests of the group chat screen, with one friend, Amy, and a group holding her and
 * the user, made anew for each test. They cover history and read marking, sending text, voice
 * recorded from a fake microphone and played back, pictures picked from a fake gallery, and how
 * the chat list adapter reuses rows. Messages from Amy come from FamilyHost and from Amy's own
 * client session, and what Amy received is read from host.inbox.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.adapter.ChatListAdapter;
import com.telrerex.bean.Chat;
import com.telrerex.bean.Customer;
import com.telrerex.db.TelrerexDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupActivityTest {
	private FamilyHost host;
	private String amy;
	private String gid;

	@Before
	public void setUp() {
		host = new FamilyHost();
		amy = host.friend("Amy");
		gid = host.group("一家人", amy);
	}

	@After
	public void tearDown() {
		// The recording source is static in Robolectric; clearing it keeps the fake microphone set
		// by voiceMessage out of later tests.
		ShadowAudioRecord.clearSource();
		host.close();
	}

	private int unread() {
		return new TelrerexDB(host.main.get()).selectNotReadCountByChatUser(host.phone);
	}

	/**
	 * Turns adapter position i into a child index by subtracting the first visible position, after
	 * populateItems has laid out the rows.
	 */
	private static View row(ListView lv, int i) {
		shadowOf(lv).populateItems();
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	/**
	 * Dispatches a touch straight to the view at x 20 and the given y, with down and event time
	 * both now. Only the y of the release differs between cases: from 10 to 100 is a slide away
	 * that cancels, from 10 to 15 is a release that sends.
	 */
	private static void touch(View v, int action, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 20, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** 4.3, 4.4, 4.8: history with nicknames (then read), manager status, a text to the group, messages and files arriving while open. */
	@Test
	public void groupChat() throws Exception {
		host.say(amy, gid, "开饭了");
		TestHost.waitFor(() -> unread() == 1);

		ChatGroupActivity a = host.chat(ChatGroupActivity.class, gid);
		ListView lv = (ListView) a.findViewById(R.id.chatListView);
		// Waits for both the history and the manager status before any checks.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1 && a.m_isGroupManager);
		assertEquals("一家人", ((TextView) a.findViewById(R.id.toptxt)).getText().toString());
		// History rows show the sender's nickname taken from the contact.
		assertEquals("Amy", ((TextView) row(lv, 0).findViewById(R.id.textViewFromName)).getText().toString());
		assertEquals("开饭了", ((TextView) row(lv, 0).findViewById(R.id.sendMsgTxt)).getText().toString());
		assertEquals(0, unread());

		((EditText) a.findViewById(R.id.messageEditText)).setText("来了");
		TestHost.waitFor(() -> "sendText".equals(a.findViewById(R.id.picImg).getTag()));
		a.findViewById(R.id.picImg).performClick();
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 2);
		List<XmppClient.QXmppMsg> got = host.inbox(amy);
		assertEquals("来了", got.get(0).m_content);
		// A group message carries the group id in m_group.
		assertEquals(gid, got.get(0).m_group);

		host.say(amy, gid, "快点");
		// Writes a real 8x8 PNG so the file Amy sends holds a decodable picture.
		File pic = new File(a.getCacheDir(), "dish.png");
		FileOutputStream out = new FileOutputStream(pic);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		long h = host.on(amy);
		// Amy's own session sends the file to the group, with an empty second argument.
		assertTrue(host.client().SendFile(h, gid, "", pic.getPath()));
		host.off(amy);
		// Four rows: the earlier message, the user's text, Amy's text and the picture.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals("快点", ((TextView) row(lv, 2).findViewById(R.id.sendMsgTxt)).getText().toString());
		assertEquals(View.VISIBLE, row(lv, 3).findViewById(R.id.sendPicLayout).getVisibility());
		assertEquals(0, unread());
	}

	/** 4.5, 4.7: hold to record and release to send; slide away to cancel; tap the message to hear it. */
	@Test
	public void voiceMessage() {
		// A fake microphone: each read fills the buffer with 16-bit little-endian sine samples of
		// amplitude 8000, advancing the phase by 1/8 per sample; an odd trailing byte is left
		// untouched. The 5 ms sleep paces reads so recording takes time, and the full size is
		// reported as read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int n;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					short s = (short) (8000 * Math.sin(n++ / 8.0));
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				SystemClock.sleep(5);
				return size;
			}
		});
		ChatGroupActivity a = host.chat(ChatGroupActivity.class, gid);
		ListView lv = (ListView) a.findViewById(R.id.chatListView);
		View hold = a.findViewById(R.id.toVoiceBtn);
		// Switches the input to the hold-to-talk button.
		a.findViewById(R.id.voiceImg).performClick();
		assertEquals(View.VISIBLE, hold.getVisibility());

		touch(hold, MotionEvent.ACTION_DOWN, 10);
		touch(hold, MotionEvent.ACTION_UP, 100);
		TestHost.waitFor(() -> true);
		// After sliding away the recording text shows the cancel prompt, and no message is added.
		assertEquals("松开手指，取消发送", ((TextView) a.findViewById(R.id.recordingTxt)).getText().toString());
		assertEquals(0, lv.getAdapter().getCount());

		touch(hold, MotionEvent.ACTION_DOWN, 10);
		// The recording is written under Customer.LOCAL_sound_PATH, named from the activity's
		// audioFilename with a .g7221 extension; waiting until it holds 600 bytes means something
		// was recorded before release.
		File voice = new File(Customer.LOCAL_sound_PATH, a.audioFilename + ".g7221");
		TestHost.waitFor(() -> voice.length() >= 600);
		touch(hold, MotionEvent.ACTION_UP, 15);
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		List<XmppClient.QXmppMsg> got = host.inbox(amy);
		assertEquals(1, got.size());
		assertEquals(8L, got.get(0).m_notifyId);
		// The voice message is sent as a file name ending in .g7221.
		assertTrue(got.get(0).m_content.endsWith(".g7221"));

		AtomicLong heard = new AtomicLong();
		// Counts non-zero bytes written to any AudioTrack, so silence alone does not count as
		// playback.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (AudioTrack t, byte[] pcm, android.media.AudioFormat f) -> {
			for (byte b : pcm) {
				if (b != 0) {
					heard.incrementAndGet();
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			row(lv, 0).findViewById(R.id.allChatLayout).performClick();
			TestHost.waitFor(() -> heard.get() > 0);
		} finally {
			// The listener registration is static, so it is removed even when the wait fails.
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	/** 4.6: a picture picked from the user's photos is sent to the group as a file; a cancelled pick sends nothing. */
	@Test
	public void pictureFromGallery() throws Exception {
		ChatGroupActivity a = host.chat(ChatGroupActivity.class, gid);
		ListView lv = (ListView) a.findViewById(R.id.chatListView);
		a.findViewById(R.id.picImg).performClick();
		// Item 1 of the picture dialog opens the gallery picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A cancelled pick with no data must add nothing.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		TestHost.waitFor(() -> true);
		assertEquals(0, lv.getAdapter().getCount());
		a.findViewById(R.id.picImg).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picker intent names an output Uri; the test acts as the gallery and writes a 36x36
		// JPEG there itself before returning RESULT_OK with an empty intent.
		Uri target = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(target.getPath());
		Bitmap b = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		b.compress(Bitmap.CompressFormat.JPEG, 85, out);
		out.close();
		shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent());
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		List<XmppClient.QXmppMsg> got = host.inbox(amy);
		assertEquals(1, got.size());
		// What is sent is the file's name, not its full path.
		assertEquals(new File(target.getPath()).getName(), got.get(0).m_content);
	}

	/**
	 * Builds a row owned by the user, with sender and chat user both `from`; the type is passed
	 * unchanged to setType.
	 */
	private Chat chat(String from, int type, String content) {
		Chat c = new Chat();
		c.setSendUser(from);
		c.setChatUser(from);
		c.setUserName(host.phone);
		c.setType(type);
		c.setContent(content);
		return c;
	}

	/** A recycled row shows only its own message: its text, its side, its picture or none, its picture's height. */
	@Test
	public void recycledRowShowsOnlyItsOwnMessage() throws Exception {
		ChatGroupActivity a = host.chat(ChatGroupActivity.class, gid);
		File wide = new File(a.getCacheDir(), "wide.png");
		FileOutputStream out = new FileOutputStream(wide);
		// A 2000x20 picture, so its shown height differs from that of a row with no picture.
		Bitmap.createBitmap(2000, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ArrayList<Chat> list = new ArrayList<Chat>();
		list.add(chat(host.phone, 2, "v1"));
		list.add(chat(host.phone, 1, "好"));
		list.add(chat(amy, 1, "嗯"));
		list.add(chat(host.phone, 3, wide.getPath()));
		// A path in the cache that was never written, and below a bare name with no directory.
		list.add(chat(host.phone, 3, new File(a.getCacheDir(), "none.png").getPath()));
		list.add(chat(amy, 3, "none.png"));
		list.add(chat(amy, 2, "v2"));
		// as on a device, a file that holds no picture decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The adapter is built directly over the hand-made list, with null as its last argument.
		ChatListAdapter ad = new ChatListAdapter(a, list, host.phone, null);
		ListView lv = (ListView) a.findViewById(R.id.chatListView);
		View row = ad.getView(0, null, lv);
		// Given a row to reuse, the adapter returns that same view, so every later call redraws
		// one row.
		assertEquals(row, ad.getView(1, row, lv));
		assertEquals(View.VISIBLE, row.findViewById(R.id.sendMsgTxt).getVisibility());
		ad.getView(2, row, lv);
		int[] rules = ((RelativeLayout.LayoutParams) row.findViewById(R.id.sendMsgLayout).getLayoutParams()).getRules();
		// Amy's text, drawn into a row last used for the user's own message, drops the right
		// alignment.
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		ImageView pic = (ImageView) ad.getView(3, row, lv).findViewById(R.id.PicImg);
		Drawable wideShown = pic.getDrawable();
		ad.getView(4, row, lv);
		// A picture that fails to load must replace, not keep, the wide picture's drawable.
		assertNotSame(wideShown, pic.getDrawable());
		// The reused row takes the same height a fresh row gets for this item, not the wide
		// picture's height.
		assertEquals(ad.getView(4, null, lv).findViewById(R.id.PicImg).getLayoutParams().height, pic.getLayoutParams().height);
		ad.getView(5, row, lv);
		// Amy's picture row is not aligned right.
		assertEquals(0, ((RelativeLayout.LayoutParams) row.findViewById(R.id.sendPicLayout).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		ad.getView(6, row, lv);
		// A row with no picture content hides the picture layout.
		assertEquals(View.GONE, row.findViewById(R.id.sendPicLayout).getVisibility());
	}
}

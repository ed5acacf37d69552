/*
 * Tests MeInfoActivity, opened from MeActivity's user row, with a new user logged in on the main
 * screen before each test and that screen destroyed after it. One test edits every profile field
 * and the avatar and checks them in the user's vCard on the main screen's chat client, then in the
 * Me summary. Another feeds the crop result through the screen's handler, and a third decodes the
 * shown QR code back to the user's phone. Upload results come back asynchronously, so m_iconUrl
 * and the progress bar are polled.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.util.GetGalleryPhoto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeInfoActivityTest {
	private String phone;
	private ActivityController<TelrerexActivity> main;

	@Before
	public void logIn() {
		phone = TestHost.newPhone();
		// Each test gets a new phone, so server state from other tests does not carry over.
		main = MeHost.logIn(phone);
	}

	@After
	public void close() {
		// The main screen's statics decide the next login, so it is torn down after each test.
		main.pause().stop().destroy();
	}

	private MeInfoActivity openFromMe() {
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.userNameLayout).performClick();
		Intent next = shadowOf(me).getNextStartedActivity();
		assertEquals(MeInfoActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MeInfoActivity.class, next).setup().get();
	}

	@Test
	public void editedProfileAndAvatarAreSavedInTheVcard() throws Exception {
		MeInfoActivity a = openFromMe();
		// 相册: the picker writes the cropped square where the screen asked
		a.findViewById(R.id.add_PhotoImg).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the chooser starts the gallery picker.
		shadowOf(chooser).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap square = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		square.eraseColor(0xff3366cc);
		// The picture is written to the EXTRA_OUTPUT path the screen asked for, where it reads the
		// result on RESULT_OK.
		FileOutputStream fo = new FileOutputStream(new File(out.getPath()));
		square.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		// The upload is done only when the progress bar is gone and m_iconUrl is set; either one
		// alone may be seen too early.
		TestHost.waitFor(() -> a.findViewById(R.id.top_progressBar).getVisibility() == View.GONE
				&& a.m_iconUrl != null && !a.m_iconUrl.isEmpty());
		assertTrue(a.m_iconUrl, a.m_iconUrl.startsWith("https://api.example:8443/files/"));

		((EditText) a.findViewById(R.id.userNameEditText)).setText("奶奶");
		a.findViewById(R.id.userWomanImg).performClick();
		((EditText) a.findViewById(R.id.userAreaText)).setText("杭州");
		((EditText) a.findViewById(R.id.userEmailEditText)).setText("nai@example.com");
		((EditText) a.findViewById(R.id.userDescEditText)).setText("身体好");
		a.findViewById(R.id.birthdayLayout).performClick();
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the field shows 1946-05-06.
		date.updateDate(1946, 4, 6);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		TextView birthday = (TextView) a.findViewById(R.id.userbirthdayTxt);
		TestHost.waitFor(() -> birthday.getText().length() > 0);
		assertEquals("1946-05-06", birthday.getText().toString());

		a.findViewById(R.id.addDoneBtn).performClick();
		// Done closes the screen at once; the vCard is saved after that, so the next line polls
		// m_meInfo.
		assertTrue(a.isFinishing());
		TestHost.waitFor(() -> "奶奶".equals(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME)));
		XmppClient x = TelrerexActivity.m_xmppClient;
		long h = TelrerexActivity.m_xmppHandle;
		// Each field is read back from the main screen's own chat handle, the vCard the server
		// holds for this user.
		assertEquals("奶奶", x.GetOwnerNickName(h));
		assertEquals("woman", x.GetOwnerSex(h));
		assertEquals("1946-05-06", x.GetOwnerBirthday(h));
		assertEquals("杭州", x.GetOwnerArea(h));
		assertEquals("nai@example.com", x.GetOwnerEmail(h));
		assertEquals("身体好", x.GetOwnerFeeling(h));
		assertEquals(a.m_iconUrl, x.GetOwnerIconUrl(h));

		// 7.1: the summary shows the new nickname and the uploaded avatar
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		assertEquals("奶奶", ((TextView) me.findViewById(R.id.userNameTxt)).getText().toString());
		ImageView head = (ImageView) me.findViewById(R.id.add_medImg);
		// the loader shows the 120px upload sampled down; the 64px placeholder until then
		TestHost.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 60);
	}

	/** A cropped photo that GetGalleryPhoto reports (1030) is uploaded as the avatar. */
	@Test
	public void croppedGalleryPhotoIsUploaded() throws Exception {
		MeInfoActivity a = openFromMe();
		// The file name must match what the handler reads after the crop-done message.
		GetGalleryPhoto.fileName = "cp1";
		Bitmap square = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		// The photo is written to GetGalleryPhoto's path for "cp1", where the crop step would
		// leave it.
		FileOutputStream fo = new FileOutputStream(new GetGalleryPhoto(a, a.mHandler, 60, 60).getFilePath("cp1"));
		square.compress(Bitmap.CompressFormat.JPEG, 85, fo);
		fo.close();
		// This message stands for the crop finishing and starts the upload as a real crop would.
		a.mHandler.sendEmptyMessage(GetGalleryPhoto.hanlder_msg_CropPhoto_done);
		TestHost.waitFor(() -> a.m_iconUrl != null && a.m_iconUrl.startsWith("https://api.example:8443/files/"));
	}

	@Test
	public void myQrCodeCarriesMyPhoneAndBackHidesIt() {
		MeInfoActivity a = openFromMe();
		View overlay = a.findViewById(R.id.showCodeLayout);
		a.findViewById(R.id.codeLayout).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.myCodeImg)).getDrawable()).getBitmap();
		int w = qr.getWidth();
		int h = qr.getHeight();
		int[] px = new int[w * h];
		qr.getPixels(px, 0, w, 0, 0, w, h);
		// The buffer holds a w*h luma plane followed by half as many bytes again, left zero.
		byte[] luminance = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) {
			// The low byte of each pixel is its blue channel; for a black and white code it maps
			// black to 0 and white to 255 (byte -1), which serves as luminance.
			luminance[i] = (byte) (px[i] & 0xff);
		}
		Intent scan = new Intent().putExtra("searchFriend", true);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).create().get();
		// Decoding the frame must give back exactly the logged-in phone number.
		assertEquals(phone, capture.decodeFrame(luminance, w, h));
		// back closes the overlay first, the screen only on the second press
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(!a.isFinishing());
	}
}

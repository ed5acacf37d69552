/*
 * Drives the medicine add and edit screen through Robolectric against the stub server. user()
 * registers a fresh phone number and stores its login, then pickDate and pickPhoto play the date
 * dialog and the gallery-then-crop round trip. Each test reads the saved medicines back through
 * MedHttp. pickPhoto needs the screen already set up, because it expects the photo button to start
 * the gallery for a result and the gallery answer to start the crop request. med() and user() are
 * package-visible, so other screen tests seed data the same way.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Customer;
import com.telrerex.bean.Med;
import com.telrerex.http.MedHttp;
import com.telrerex.util.GetGalleryPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedAddActivityTest {
	/** A small real JPEG, as the gallery or the crop app would write it. */
	static void jpeg(File f) throws IOException {
		// mkdirs creates the folder on first use and does nothing once it exists, so ImageIO.write
		// never meets a missing directory.
		f.getParentFile().mkdirs();
		// A new BufferedImage has all-zero (black) pixels; only a readable JPEG file is needed
		// here, not any picture content.
		ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** Plays the gallery and the crop app for GetGalleryPhoto after a tap on the screen's photo button. */
	static void pickPhoto(Activity a, View button) throws IOException {
		button.performClick();
		ShadowActivity sa = shadowOf(a);
		// getNextStartedActivityForResult removes the gallery request from the queue, so the later
		// call sees the crop request and not this one.
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		// System.nanoTime in the name gives each picked file its own name across calls and tests.
		File picked = new File(Customer.LOCAL_sound_PATH, "gallery" + System.nanoTime() + ".jpg");
		jpeg(picked);
		// Answering the gallery request with a file Uri is what makes the screen start the crop
		// step read just below.
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
		// The crop result carries no data, so the cropped picture must already sit in the file
		// GetGalleryPhoto.fileName names before the result is delivered.
		jpeg(new File(Customer.LOCAL_sound_PATH + GetGalleryPhoto.fileName + ".jpg"));
		sa.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// Advancing the paused main looper by 600 ms runs work posted with a delay up to that
		// long, so the photo is taken in before the caller goes on.
		shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** A medicine saved through the app's MedHttp for a logged-in user. */
	static Med med(String phone, String name) {
		Med m = new Med();
		m.setName(name);
		m.setDose("每日一次");
		m.setValidate("2030-01-01");
		MedHttp http = new MedHttp();
		// Status 0 is read as success throughout these tests.
		assertEquals(0, http.addMed(m, phone).getStatus());
		// The saved record is found by name in a fresh fetch; with duplicate names the first one
		// in the returned list is taken.
		for (Med saved : http.getMed(new ArrayList<Med>(), phone)) {
			if (name.equals(saved.getName())) {
				return saved;
			}
		}
		throw new AssertionError("no medicine " + name);
	}

	static String user() {
		TestHost.server();
		String phone = TestHost.newPhone();
		stubserver.StubServer.addUser(phone, "secret1");
		TestHost.storeLogin(phone, "secret1");
		return phone;
	}

	static void pickDate(Activity a, View row, int y, int m, int d) {
		// The dialog shown before the tap is kept so the wait below can tell, by identity, when
		// the row has opened a new one.
		Object before = ShadowDialog.getLatestDialog();
		row.performClick();
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so (2027, 0, 5) selects 5 January 2027, which
		// the screen shows as "2027-01-05".
		date.updateDate(y, m, d);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the positive button's callback fill the date text before
		// the caller reads it.
		shadowOf(a.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Adds a medicine from the list's add button, so the add screen gets exactly the intent the
	 * list sends. It then edits that medicine from its list row and checks that the edit updates
	 * the one record in place and keeps its picture.
	 */
	@Test
	public void addWithPhotoThenEditFromList() throws Exception {
		String phone = user();
		// setup() takes the list through create, start and resume, so its first load has started.
		ActivityController<MedListActivity> list = Robolectric.buildActivity(MedListActivity.class).setup();
		MedListActivity m = list.get();
		m.findViewById(R.id.toprightimg).performClick();
		Intent add = shadowOf(m).getNextStartedActivity();
		// Pausing and stopping the list here lets restart().resume() later act like returning from
		// the add screen, which makes the list load again.
		list.pause().stop();

		MedAddActivity a = Robolectric.buildActivity(MedAddActivity.class, add).setup().get();
		((EditText) a.findViewById(R.id.add_nameEditText)).setText("阿司匹林");
		((EditText) a.findViewById(R.id.add_jiliangEditText)).setText("每日一片");
		pickDate(a, a.findViewById(R.id.guoqiLayout), 2027, 0, 5);
		assertEquals("2027-01-05", text(a, R.id.add_guoqiText));
		pickPhoto(a, a.findViewById(R.id.add_medImg));
		a.findViewById(R.id.toprightimg).performClick();
		// The add screen finishes only after its save, so waiting for isFinishing waits for the
		// server round trip.
		TestHost.waitFor(a::isFinishing);
		assertEquals("成功了~", ShadowToast.getTextOfLatestToast());

		list.restart().resume();
		ListView lv = m.findViewById(R.id.medListView);
		// Polls until the reloaded list shows the one new medicine.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
		Med saved = new MedHttp().getMed(new ArrayList<Med>(), phone).get(0);
		assertEquals("2027-01-05", saved.getValidate());
		// The picked photo was uploaded, and the medicine stores the file host's address for it.
		assertTrue(saved.getPic().startsWith("https://api.example:8443/files/"));

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Tapping the row starts the edit screen, and that intent is fed straight into a new
		// MedAddActivity.
		MedAddActivity edit = Robolectric.buildActivity(MedAddActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("编辑药品", text(edit, R.id.toptxt));
		assertEquals("阿司匹林", text(edit, R.id.add_nameEditText));
		((EditText) edit.findViewById(R.id.add_jiliangEditText)).setText("每日两片");
		edit.findViewById(R.id.toprightimg).performClick();
		TestHost.waitFor(edit::isFinishing);
		List<Med> meds = new MedHttp().getMed(new ArrayList<Med>(), phone);
		// Still one medicine, so saving from the edit screen updated the record rather than adding
		// a second one.
		assertEquals(1, meds.size());
		assertEquals("每日两片", meds.get(0).getDose());
		// No new photo was picked during the edit, so the stored picture address must be
		// unchanged.
		assertEquals(saved.getPic(), meds.get(0).getPic());
	}

	@Test
	public void nameWithQuotesIsSavedAsTyped() {
		String phone = user();
		MedAddActivity a = Robolectric.buildActivity(MedAddActivity.class).setup().get();
		((EditText) a.findViewById(R.id.add_nameEditText)).setText("Mum's \"blue\" pills");
		((EditText) a.findViewById(R.id.add_jiliangEditText)).setText("每日一片");
		pickDate(a, a.findViewById(R.id.guoqiLayout), 2027, 0, 5);
		a.findViewById(R.id.toprightimg).performClick();
		TestHost.waitFor(a::isFinishing);
		assertEquals("成功了~", ShadowToast.getTextOfLatestToast());
		assertEquals("Mum's \"blue\" pills", new MedHttp().getMed(new ArrayList<Med>(), phone).get(0).getName());
	}

	@Test
	public void incompleteMedicineIsRefused() {
		String phone = user();
		MedAddActivity a = Robolectric.buildActivity(MedAddActivity.class).setup().get();
		((EditText) a.findViewById(R.id.add_nameEditText)).setText("阿司匹林");
		((EditText) a.findViewById(R.id.add_jiliangEditText)).setText("每日一片");
		// No expiry date was picked, so the save is refused with an alert and nothing is sent.
		a.findViewById(R.id.toprightimg).performClick();
		assertEquals("请填写完整的药品信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Running posted work first means assertFalse cannot pass just because a finish was still
		// queued.
		shadowOf(a.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertTrue(new MedHttp().getMed(new ArrayList<Med>(), phone).isEmpty());
	}

	/** A photo whose orientation tag says upright goes to the crop app as it is, not turned. */
	@Test
	public void uprightPhotoIsCroppedAsPicked() throws Exception {
		user();
		MedAddActivity a = Robolectric.buildActivity(MedAddActivity.class).setup().get();
		a.findViewById(R.id.add_medImg).performClick();
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		File picked = new File(Customer.LOCAL_sound_PATH, "upright" + System.nanoTime() + ".jpg");
		jpeg(picked);
		// Writes orientation 1 (normal) into the picked file before it is handed back to the
		// screen.
		ExifInterface exif = new ExifInterface(picked.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
		exif.saveAttributes();
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The crop request arrives wrapped as Intent.EXTRA_INTENT, so the inner intent is unpacked
		// to read its data Uri.
		Intent crop = sa.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The crop is given the picked file's own Uri, so no turned copy was made.
		assertEquals(Uri.fromFile(picked), crop.getData());
	}
}

/*
 * Checks the start screen. Its three-page intro gallery opens the landing screen only when the
 * last page is tapped at the spot near the bottom centre. A stored login instead sends the user
 * straight to the main screen during create.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.view.MyGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * A down event is dispatched first so the gallery can record where the touch landed before the
	 * item click for the given page is handled.
	 */
	private static void tap(MyGallery gallery, float x, float y, int page) {
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.performItemClick(null, page, page);
	}

	@Test
	public void lastIntroPageOpensLoginOnlyFromItsSpot() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		MyGallery gallery = a.findViewById(R.id.startGallery);
		assertEquals(3, gallery.getCount());
		View root = a.getWindow().getDecorView();
		float w = root.getWidth(), h = root.getHeight();
		// Misses: the right spot on page 1, the far left on page 2 and mid-screen on page 2; all
		// three must start nothing. The spot sits at 25/27 of the height, about 93%.
		tap(gallery, w / 2, h * 25 / 27, 1);
		tap(gallery, w / 10, h * 25 / 27, 2);
		tap(gallery, w / 2, h / 2, 2);
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(gallery, w / 2, h * 25 / 27, 2);
		assertEquals(LandingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void storedLoginOpensMainScreen() {
		TestHost.storeLogin(TestHost.newPhone(), "secret1");
		// Only create is run, because the stored login alone decides the next screen and the
		// activity finishes.
		StartActivity a = Robolectric.buildActivity(StartActivity.class).create().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TelrerexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}

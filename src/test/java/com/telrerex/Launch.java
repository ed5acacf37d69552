/*
 * Runs the app end to end on Robolectric as a command-line program: main runs Host through JUnit,
 * prints each failure's trace and exits with 1 on failure, 0 otherwise. Host starts the stub
 * server, opens StartActivity, and then keeps building whichever activity the last one started
 * until none is started, printing the visible views of each screen. show names the screen and
 * print walks its view tree depth-first.
 */
package com.telrerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host (Robolectric): the stub server, then StartActivity, then each activity
 * that the one before it starts, printing what each screen shows. Not a test: README's start command.
 */
public class Launch {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws Exception {
			stubserver.StubServer.start();
			Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
			show(activity);
			AdapterView<?> gallery = activity.findViewById(R.id.startGallery);
			if (gallery != null) {
				// The user swipes to the last intro page and taps its login spot.
				View root = activity.getWindow().getDecorView();
				// The down event lands at half the window's width and 25/27 of its height; on a
				// 1080-pixel-tall window that is y 1000.
				gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
						root.getWidth() / 2f, root.getHeight() * 25f / 27f, 0));
				// Then item position 2, with id 2, of the gallery is clicked.
				gallery.performItemClick(null, 2, 2);
			}
			Intent next;
			// getNextStartedActivity removes the intent it returns, so the loop follows one chain
			// of screens and stops at the first screen that starts nothing.
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(cls, next).setup().get();
				// Runs the main looper's posted work so the printout shows what the screen loaded
				// after setup.
				shadowOf(Looper.getMainLooper()).idle();
				show(activity);
			}
		}

		private static void show(Activity activity) {
			System.out.println("== " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView(), "  ");
		}

		private static void print(View v, String indent) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			// Only ids above 0xffffff are looked up as resource names; smaller ids, such as
			// generated ones or the unset -1, print without a name.
			String name = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : null;
			String label = v.getClass().getSimpleName() + (name == null ? "" : " " + name);
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				// Empty text falls back to the hint; a null hint prints as nothing after the
				// colon.
				CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
				System.out.println(indent + label + ": " + (text == null ? "" : text));
			} else if (v instanceof ImageView) {
				System.out.println(indent + label);
			} else if (v instanceof AdapterView) {
				System.out.println(indent + label + ": " + ((AdapterView<?>) v).getCount() + " items");
			}
			// Children print at the same indent as their parent, so the output is a flat list in
			// tree order.
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i), indent);
				}
			}
		}
	}
}

/*
 * Tests the feedback panel and the rate button on the about screen. The feedback panel is hidden
 * by either its cancel or its done button, but only done leads to a thank-you dialog, which may
 * arrive after later looper work. The rate button sends a market view intent for the app's
 * package, and when no app can take that intent the screen stays open.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.telrerex.R;
import com.telrerex.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** 7.8 feedback and 7.9 rating, from the about screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityAdviceTest {
	@Test
	public void feedbackIsThankedAndCancelClosesThePanel() {
		MeHost.noMainScreen();
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.aboutLayout).performClick();
		// The about screen is built from the exact intent the Me screen started, so whatever
		// extras it carries come along.
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
		View panel = a.findViewById(R.id.adviceLayout);
		a.findViewById(R.id.toAdviceBtn).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		a.findViewById(R.id.cancelBtn).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		a.findViewById(R.id.toAdviceBtn).performClick();
		a.findViewById(R.id.doneBtn).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// Idling briefly and then polling lets the submit's reply post its dialog before the title
		// and message are read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "提交成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("感谢你的宝贵意见与支持", shadowOf(thanks).getMessage().toString());
	}

	@Test
	public void rateOpensTheMarketPage() {
		MeHost.noMainScreen();
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		a.findViewById(R.id.toLandingBtn).performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telrerex", market.getDataString());
	}

	@Test
	public void rateWithNoMarketAppKeepsTheScreen() {
		MeHost.noMainScreen();
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		// Robolectric then resolves started intents, so the market intent finds no activity and
		// the screen must not finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.toLandingBtn).performClick();
		assertFalse(a.isFinishing());
	}
}

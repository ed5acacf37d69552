/*
 * Covers the shop link on the Me screen, which hands an http address to the browser, and the store
 * screen's web view. The tests check the store's first page, its loading and finished titles
 * driven by progress, links kept in the view, and the back key. Back walks the page history when
 * there is one and otherwise finishes the screen.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.telrerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 7.10: the shop link on the Me screen, and the store screen the host starts. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	@Test
	public void shopLinkOpensTheShopInTheBrowser() {
		// Called before either screen is built in each test.
		MeHost.noMainScreen();
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		me.findViewById(R.id.shopLayout).performClick();
		Intent shop = shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example/store", shop.getDataString());
	}

	@Test
	public void storeLoadsItsPageAndBackWalksItsHistory() {
		MeHost.noMainScreen();
		StoreActivity a = Robolectric.buildActivity(StoreActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.storeWebView);
		assertEquals("http://www.taobao.com", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		TextView title = (TextView) a.findViewById(R.id.toptxt);
		// Progress below 100 shows the loading title; at 100 the title changes to one ending in
		// the store word.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("加载中.......", title.getText().toString());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(title.getText().toString().endsWith("商城"));
		// links stay inside the store
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.taobao.com/item/1"));
		assertEquals("http://www.taobao.com/item/1", shadowOf(web).getLastLoadedUrl());

		// With history, back steps the web view once and keeps the activity alive; without
		// history, the same key finishes it.
		shadowOf(web).setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(a.isFinishing());
		shadowOf(web).setCanGoBack(false);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}
}

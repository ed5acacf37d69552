/*
 * Seeds two medicines with MedAddActivityTest's helpers and opens the list. It then deletes the
 * first row through a long press, the row's delete button and the confirmation dialog, and checks
 * the server as well as the adapter and list view counts.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.telrerex.R;
import com.telrerex.TestHost;
import com.telrerex.bean.Med;
import com.telrerex.http.MedHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedListActivityTest {
	@Test
	public void longPressDeleteRemovesMedicine() {
		String phone = MedAddActivityTest.user();
		MedAddActivityTest.med(phone, "甲药");
		MedAddActivityTest.med(phone, "乙药");
		MedListActivity m = Robolectric.buildActivity(MedListActivity.class).setup().get();
		ListView lv = m.findViewById(R.id.medListView);
		// Polls until the list's load from the server shows both medicines.
		TestHost.waitFor(() -> lv.getAdapter().getCount() == 2);

		// getView builds a detached row for position 0; the long-press listener is called with
		// that row, so the delete button pressed is the one on it.
		View row = lv.getAdapter().getView(0, null, lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
		row.findViewById(R.id.deleteBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The success toast marks the end of the delete round trip.
		TestHost.waitFor(() -> "成功了~".equals(ShadowToast.getTextOfLatestToast()));
		List<Med> left = new MedHttp().getMed(new ArrayList<Med>(), phone);
		assertEquals(1, left.size());
		// Only the second medicine remains, which expects row 0 to be the first one added.
		assertEquals("乙药", left.get(0).getName());
		assertEquals(1, lv.getAdapter().getCount());
		// the list view itself was told, so the deleted row is gone from the screen
		assertEquals(1, lv.getCount());
	}
}

package com.telrerex.activity;

import android.os.AsyncTask;

import com.telrerex.TestHost;
import com.telrerex.http.DeviceHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceListActivityTest {
	/** 3.2: my devices lists the user's device friends, and no other user's accessories. */
	@Test
	public void listShowsDeviceFriendsAndNoOtherUsersAccessories() throws Exception {
		DeviceHost host = new DeviceHost();
		try {
			String device = host.device();
			String stranger = TestHost.newPhone();
			stubserver.StubServer.addUser(stranger, "secret1");
			// A second user binds an accessory, which must not appear in this user's list.
			assertEquals(0, new DeviceHttp().deviceBinding(stranger, "M" + TestHost.newPhone(), "bp").getStatus());
			MyDeviceListActivity list = DeviceHost.deviceList();
			// The screen shows the device friends at once; the server's answer comes after.
			Field f = MyDeviceListActivity.class.getDeclaredField("getListTask");
			// getListTask is private, so it is reached by reflection to wait for the server's
			// answer.
			f.setAccessible(true);
			AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(list);
			// The check runs only after the task has finished, so the answer cannot add the
			// stranger's accessory afterwards.
			TestHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(Collections.singletonList(device), DeviceHost.names(list, device));
		} finally {
			host.close();
		}
	}
}

package com.telrerex.activity;

import com.telrerex.TestHost;
import com.telrerex.http.DeviceHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceListActivityTest {
	@Test
	public void listShowsServerDevicesAndDeviceFriends() {
		DeviceHost host = new DeviceHost();
		try {
			String device = host.device();
			assertEquals(0, new DeviceHttp().deviceBinding(host.phone, "M" + TestHost.newPhone(), "bp").getStatus());
			List<String> names = DeviceHost.names(DeviceHost.deviceList(), "蓝牙血压计");
			assertTrue(names.contains(device));
		} finally {
			host.close();
		}
	}
}

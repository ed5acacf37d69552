/*
 * Holds one bound device or accessory; the device fields and the accessory name and url sit side
 * by side, and only deviceName, deviceId and bm have setters.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

/**
 * 绑定的设备或配件
 */
public class Device {
	private String deviceId;
	private String deviceName;
	private String devicePic;
	private String mac;
	private int deviceType;
	private String bindTime;
	private String name;//配件名称
	private String url;//配件图片地址
	/**
	 * transient keeps the decoded image out of Gson's JSON, so it is only a local copy filled
	 * through setBm.
	 */
	private transient Bitmap bm;

	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getDevicePic() {
		return devicePic;
	}
	public Bitmap getBm() {
		return bm;
	}
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	public String getMac() {
		return mac;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public String getBindTime() {
		return bindTime;
	}
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
}

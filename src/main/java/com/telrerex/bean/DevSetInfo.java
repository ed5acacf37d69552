/*
 * Holds one user's device settings as strings: switches such as LED, time announcement and the
 * person, offline and no-person notices, plus temperature, humidity and address values.
 */
package com.telrerex.bean;

/**
 * 用户的设备设置，开关项为"0"/"1"
 */
public class DevSetInfo {
	/**
	 * Has a setter but no getter, so the name can be filled in but not read back through this
	 * class.
	 */
	private String userName;
	private String led;
	private String tellTime;
	private String haspersonNotice;
	private String offlineNotice;
	private String nopersonNotice;//小时数
	private String temperature;
	private String humidity;
	/**
	 * Starts as an empty string, so getAddress returns "" rather than null until setAddress is
	 * called, though setAddress(null) can still make it null.
	 */
	private String address = "";

	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getLed() {
		return led;
	}
	public void setLed(String led) {
		this.led = led;
	}
	public String getTellTime() {
		return tellTime;
	}
	public void setTellTime(String tellTime) {
		this.tellTime = tellTime;
	}
	public String getHaspersonNotice() {
		return haspersonNotice;
	}
	public void setHaspersonNotice(String haspersonNotice) {
		this.haspersonNotice = haspersonNotice;
	}
	public String getOfflineNotice() {
		return offlineNotice;
	}
	public void setOfflineNotice(String offlineNotice) {
		this.offlineNotice = offlineNotice;
	}
	public String getNopersonNotice() {
		return nopersonNotice;
	}
	public void setNopersonNotice(String nopersonNotice) {
		this.nopersonNotice = nopersonNotice;
	}
	public String getTemperature() {
		return temperature;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	public String getHumidity() {
		return humidity;
	}
	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}

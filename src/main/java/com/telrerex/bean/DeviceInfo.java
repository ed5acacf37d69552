/*
 * Carries a device's id, nickname, ownership, latest reading, status and online state. It also
 * holds three sensor values, each with its own display flag, and a private bitmap copy. The
 * constructor marks the device as owned and offline, sets each sensor value to Float.MAX_VALUE and
 * turns each display flag off. CopyDeviceInfo copies every field from another instance through the
 * setters. The bitmap goes through setBmBitmap, so the two instances do not hold the same Bitmap
 * object.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * 环境中需要使用到的设备信息数据
 * 该类的主要作用是在设备列表和配置设备界面之间传递设备的信息
 *
 */
public class DeviceInfo {
	private Bitmap m_bmBitmap;
	private String m_deviceNickName;
	private String m_deviceId;
	private boolean m_deviceBelongOwner;
	private int m_envType;
	private long m_dataValue;
	private String m_measureTime;
	private int m_status;
	private float m_temperature;
	private boolean m_temperature_display;
	private float m_humidity;
	private boolean m_humidity_display;
	private float m_air;
	private boolean m_air_display;
	private boolean m_bOnline;
	public DeviceInfo(){
		m_deviceBelongOwner = true;
		// Float.MAX_VALUE is the "no reading yet" marker, so callers must test against it rather
		// than against 0.
		m_temperature = Float.MAX_VALUE;
		m_temperature_display = false;
		m_humidity = Float.MAX_VALUE;
		m_humidity_display = false;
		m_air = Float.MAX_VALUE;
		m_air_display = false;
		m_bOnline = false;
	}

	/**
	 * Overwrites every field with the source's values. Through setBmBitmap, it also recycles this
	 * instance's previous bitmap before storing a copy of the source's bitmap.
	 */
	public void CopyDeviceInfo(DeviceInfo scrDeviceInfo){
		setDeviceId(scrDeviceInfo.getDeviceId());
		setDeviceNickName(scrDeviceInfo.getDeviceNickName());
		setBmBitmap(scrDeviceInfo.getBmBitmap());

		set_temperature(scrDeviceInfo.get_temperature());
		set_humidity(scrDeviceInfo.get_humidity());
		set_air(scrDeviceInfo.get_air());
		set_air_display(scrDeviceInfo.get_air_display());
		set_humidity_display(scrDeviceInfo.get_humidity_display());
		set_temperature_display(scrDeviceInfo.get_temperature_display());

		SetDeviceShardFlag(scrDeviceInfo.IsSharedDevice());
		setEnvType(scrDeviceInfo.getEnvType());
		setDataValue(scrDeviceInfo.getDataValue());
		setMeasureTime(scrDeviceInfo.getMeasureTime());
		setStatus(scrDeviceInfo.getStatus());
		SetOnline(scrDeviceInfo.GetOnlineState());
	}
	public Bitmap getBmBitmap() {
		return m_bmBitmap;
	}
	/**
	 * Recycles the bitmap currently held before storing a copy of the argument. Any Bitmap earlier
	 * obtained from getBmBitmap is unusable after this call, while the caller still owns the
	 * bitmap it passed in.
	 */
	public void setBmBitmap(Bitmap bmBitmap) {
		if (m_bmBitmap != null){
			Log.i("Bitmap memory check1", "bitmap recycle");
			m_bmBitmap.recycle();
			m_bmBitmap = null;
		}
		if (bmBitmap != null){
			Log.i("Bitmap memory check2", "bitmap copy");
			// RGB_565 drops alpha and uses 2 bytes per pixel, so a 100x100 copy takes 20000 bytes.
			// Bitmap.copy can return null when the conversion fails, which leaves the field null.
			m_bmBitmap = bmBitmap.copy(Bitmap.Config.RGB_565, true);
		}else{
			m_bmBitmap = null;
		}

	}
	/**
	 * Frees the bitmap's pixel memory through recycle and then drops the reference.
	 */
	public void setBmBitmapNull(){
		if (m_bmBitmap != null)
		{
			m_bmBitmap.recycle();
			Log.i("Bitmap memory check3", "bitmap recycle");
		}

		m_bmBitmap = null;
	}
	/**
	 * Drops the reference without recycling, so the bitmap stays usable by anyone else still
	 * holding it.
	 */
	public void setBmBitmapNullDirect(){
		m_bmBitmap = null;
	}
	public String getDeviceNickName() {
		return m_deviceNickName;
	}
	public void setDeviceNickName(String userName) {
		this.m_deviceNickName = userName;
	}
	public String getDeviceId() {
		return m_deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.m_deviceId = deviceId;
	}
	//判断设备是否为我的分享
	public boolean IsSharedDevice(){
		// Ownership is stored inverted: shared means not owned. A freshly constructed instance
		// therefore reports false.
		return !this.m_deviceBelongOwner;
	}
	//设置设备为分享
	public void SetDeviceShardFlag(boolean bShared){
		// Writes the inverse of bShared into the ownership flag, so SetDeviceShardFlag(true) makes
		// IsSharedDevice return true.
		this.m_deviceBelongOwner = !bShared;
	}
	public int getEnvType() {
		return m_envType;
	}
	public void setEnvType(int envType) {
		this.m_envType = envType;
	}
	public long getDataValue() {
		return m_dataValue;
	}
	public void setDataValue(long dataValue) {
		this.m_dataValue = dataValue;
	}
	public String getMeasureTime() {
		return m_measureTime;
	}
	public void setMeasureTime(String measureTime) {
		this.m_measureTime = measureTime;
	}
	public int getStatus() {
		return m_status;
	}
	public void setStatus(int status) {
		this.m_status = status;
	}

	public float get_temperature() {
		return m_temperature;
	}

	public void set_temperature(float m_temperature) {
		this.m_temperature = m_temperature;
	}

	public float get_humidity() {
		return m_humidity;
	}

	public void set_humidity(float m_humidity) {
		this.m_humidity = m_humidity;
	}

	public float get_air() {
		return m_air;
	}

	public void set_air(float m_air) {
		this.m_air = m_air;
	}

	public boolean get_temperature_display() {
		return m_temperature_display;
	}

	public void set_temperature_display(boolean m_temperature_display) {
		this.m_temperature_display = m_temperature_display;
	}

	public boolean get_humidity_display() {
		return m_humidity_display;
	}

	public void set_humidity_display(boolean m_humidity_display) {
		this.m_humidity_display = m_humidity_display;
	}

	public boolean get_air_display() {
		return m_air_display;
	}

	public void set_air_display(boolean m_air_display) {
		this.m_air_display = m_air_display;
	}
	/**
	 * Defaults to offline, set in the constructor, until this is called.
	 */
	public void SetOnline(boolean bOnline){
		m_bOnline = bOnline;
	}
	public boolean GetOnlineState(){
		return m_bOnline;
	}
}

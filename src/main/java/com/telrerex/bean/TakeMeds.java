/*
 * Holds one medicine reminder: which medicine, the date range, whether the reminder is on, and a
 * list of dose times. The SerializedName annotation makes Gson write the list under takeTimes but
 * also accept ttList when reading, so both reply shapes fill the same field.
 */
package com.telrerex.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 服药提醒
 */
public class TakeMeds {
	/**
	 * id is read-only here; nothing in this class sets it.
	 */
	private int id;
	private int medId;
	private String medName;
	private String beginDate;//yyyy-MM-dd
	private String endDate;//yyyy-MM-dd
	private int warnStatus;//0 提醒开，1 关
	// 请求里服药时间的键是takeTimes
	@SerializedName(value = "takeTimes", alternate = {"ttList"})
	private ArrayList<TakeTimes> ttList;

	public int getId() {
		return id;
	}
	public int getMedId() {
		return medId;
	}
	public void setMedId(int medId) {
		this.medId = medId;
	}
	public String getMedName() {
		return medName;
	}
	public void setMedName(String medName) {
		this.medName = medName;
	}
	public String getBeginDate() {
		return beginDate;
	}
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public int getWarnStatus() {
		return warnStatus;
	}
	public void setWarnStatus(int warnStatus) {
		this.warnStatus = warnStatus;
	}
	/**
	 * The accessor names follow the Java field, not the JSON key takeTimes.
	 */
	public ArrayList<TakeTimes> getTtList() {
		return ttList;
	}
	public void setTtList(ArrayList<TakeTimes> ttList) {
		this.ttList = ttList;
	}
}

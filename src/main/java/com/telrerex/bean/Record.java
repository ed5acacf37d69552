/*
 * Holds one health record as exchanged with the server: identity and contact details, body
 * measurements kept as text, the latest blood pressure, pulse and weight readings, and a cuff
 * value. bm is transient, so Gson leaves the decoded photo out of the JSON. Several fields are
 * one-way: userName, realName and lastedWeight can only be read, and lastNibpTime can only be
 * written.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

/**
 * 健康档案
 */
public class Record {
	/**
	 * An int here, while DeleteRecordRequest and the share requests take recordId as a String, so
	 * callers convert it when building those requests.
	 */
	private int recordId;
	private String recordName;
	private String userName;
	private String realName;
	/**
	 * If a reply omits gender the field stays 0, which marks male here; UserInfo.sex uses 0 for
	 * female instead.
	 */
	private int gender;//0 男，1 女
	private String birthday;//yyyy-MM-dd
	private String email;
	private String height;
	private String weight;
	private String blood;
	private String area;
	private String tel;
	/**
	 * pic is the picture reference sent with the record; bm, set separately, holds the decoded
	 * image for display and is never serialized.
	 */
	private String pic;
	private String lastedSystolic;//最近一次收缩压
	private String lastedDiastoic;//最近一次舒张压
	private String lastedPr;//最近一次脉搏
	private String lastedWeight;
	private String lastNibpTime;
	private String cuffValue;
	private transient Bitmap bm;

	public int getRecordId() {
		return recordId;
	}
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	public String getRecordName() {
		return recordName;
	}
	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}
	public String getUserName() {
		return userName;
	}
	public String getRealName() {
		return realName;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getBlood() {
		return blood;
	}
	public void setBlood(String blood) {
		this.blood = blood;
	}
	public String getArea() {
		return area;
	}
	public void setArea(String area) {
		this.area = area;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public Bitmap getBm() {
		return bm;
	}
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	public String getLastedSystolic() {
		return lastedSystolic;
	}
	public void setLastedSystolic(String lastedSystolic) {
		this.lastedSystolic = lastedSystolic;
	}
	public String getLastedDiastoic() {
		return lastedDiastoic;
	}
	public void setLastedDiastoic(String lastedDiastoic) {
		this.lastedDiastoic = lastedDiastoic;
	}
	public String getLastedPr() {
		return lastedPr;
	}
	public void setLastedPr(String lastedPr) {
		this.lastedPr = lastedPr;
	}
	public String getLastedWeight() {
		return lastedWeight;
	}
	public void setLastNibpTime(String lastNibpTime) {
		this.lastNibpTime = lastNibpTime;
	}
	/**
	 * The capitalized Get and Set break the getX naming, so tools that look up bean properties by
	 * accessor name will not find cuffValue; Gson works on the field, so the JSON key is still
	 * cuffValue.
	 */
	public String GetCuffValue() {
		return cuffValue;
	}
	public void SetCuffValue(String cuffValue) {
		this.cuffValue = cuffValue;
	}
}

/*
 * Pairs a phone-book contact's display name and number with an optional photo bitmap; all three
 * are plain accessors with no checks, so any of them may be null.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

/**
 * 手机通讯录联系人
 */
public class Contact {
	private String contactName;
	private String phoneNumber;
	private Bitmap contactPhoto;

	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public Bitmap getContactPhoto() {
		return contactPhoto;
	}
	public void setContactPhoto(Bitmap contactPhoto) {
		this.contactPhoto = contactPhoto;
	}
}

/*
 * Holds the profile being edited: sex code, local avatar path and its decoded bitmap. sex starts
 * at 0, which marks female here, the opposite of Record.gender.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

/**
 * 编辑中的个人资料
 */
public class UserInfo {
	private int sex;//0 女
	private String avatar;//头像本地路径
	private Bitmap avatarBm;

	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public Bitmap getAvatarBm() {
		return avatarBm;
	}
	public void setAvatarBm(Bitmap avatarBm) {
		this.avatarBm = avatarBm;
	}
}

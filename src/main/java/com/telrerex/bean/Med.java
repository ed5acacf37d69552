/*
 * Holds one medicine as exchanged with the server: id, name, dose, expiry date, picture address
 * and owning user, each with a getter and setter.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

/**
 * 药品
 */
public class Med {
	private int medId;
	private String name;
	private String dose;//剂量
	private String validate;//有效期
	private String pic;//图片地址
	private String userName;
	/**
	 * picLocal, bm and select are transient, so Gson skips them: a picture chosen on the phone,
	 * its decoded bitmap and the list's selection state stay local and are lost whenever the
	 * object is rebuilt from JSON.
	 */
	private transient String picLocal;//本地选择的图片路径
	private transient Bitmap bm;
	private transient boolean select;//列表中是否选中

	public int getMedId() {
		return medId;
	}
	public void setMedId(int medId) {
		this.medId = medId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDose() {
		return dose;
	}
	public void setDose(String dose) {
		this.dose = dose;
	}
	public String getValidate() {
		return validate;
	}
	public void setValidate(String validate) {
		this.validate = validate;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPicLocal() {
		return picLocal;
	}
	public void setPicLocal(String picLocal) {
		this.picLocal = picLocal;
	}
	public Bitmap getBm() {
		return bm;
	}
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
}

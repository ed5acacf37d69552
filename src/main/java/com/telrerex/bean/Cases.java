/*
 * Holds one medical case: name, intro, creation time and lists of pictures and medicines; created
 * has no setter, so it can only be read.
 */
package com.telrerex.bean;

import java.util.ArrayList;

/**
 * 病例
 */
public class Cases {
	private String name;
	private String intro;
	private String created;
	/**
	 * The lists are stored and returned as given, not copied, so changes made through a getter's
	 * list show up in this object.
	 */
	private ArrayList<Pics> pics;
	private ArrayList<Med> meds;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getCreated() {
		return created;
	}
	public ArrayList<Pics> getPics() {
		return pics;
	}
	public void setPics(ArrayList<Pics> pics) {
		this.pics = pics;
	}
	public ArrayList<Med> getMeds() {
		return meds;
	}
	public void setMeds(ArrayList<Med> meds) {
		this.meds = meds;
	}
}

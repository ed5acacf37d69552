/*
 * Holds one voice recording: id, name and url; edit is transient, a screen-only flag that Gson
 * neither reads nor writes.
 */
package com.telrerex.bean;

/**
 * 录音
 */
public class Voices {
	private int id;
	private String name;
	private String url;
	private transient int edit;//1 编辑状态

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public int getEdit() {
		return edit;
	}
	public void setEdit(int edit) {
		this.edit = edit;
	}
}

/*
 * Read-only holder for one alarm record: its message time, title and message type, each kept as
 * text.
 */
package com.telrerex.bean;

/**
 * 报警记录
 */
public class AlertRecorder {
	private String msgTime;
	private String title;
	private String msgType;

	public String getMsgTime() {
		return msgTime;
	}
	public String getTitle() {
		return title;
	}
	public String getMsgType() {
		return msgType;
	}
}

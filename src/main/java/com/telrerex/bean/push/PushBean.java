/*
 * Maps a pass-through push message: title, description and the nested custom_content object, whose
 * msgId tells which kind of message arrived; the field name custom_content matches the JSON key.
 */
package com.telrerex.bean.push;

/**
 * 推送透传消息: {"title":"..","description":"..","custom_content":{"msgId":1106}}
 */
public class PushBean {
	private String title;
	private String description;
	private Content custom_content;

	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public Content getCustom_content() {
		return custom_content;
	}

	public static class Content {
		private int msgId;//1106 紧急求助

		public int getMsgId() {
			return msgId;
		}
	}
}

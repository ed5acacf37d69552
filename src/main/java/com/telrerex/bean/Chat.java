/*
 * Holds one chat message: the users involved, references to its text, picture and voice, its
 * timestamps, its read and upload state, and in-memory bitmaps for the picture and the avatar.
 * Apart from setBm, every member is a plain getter or setter.
 */
package com.telrerex.bean;

import android.graphics.Bitmap;

/**消息bean
 */
public class Chat {

	private long id;
	private String chatUser;//聊天人
	private String sendUser;//发送人
	private String userName;//接收人
	private String picLocal;//图片
	/**
	 * The meaning of the type values is not defined in this class.
	 */
	private int type;
	private String chatIconUrl;//头像
	private boolean has_downloadBm;//图片是否已经下载
	/**
	 * Starts as an empty string rather than null, so reading it before it is set does not give
	 * null.
	 */
	private String nickName = "";//聊天人昵称
	private int isRead;//消息是否已读
	private String chatPhone;//聊天人手机号
	private String voiceUrl;// 语音路径
	private String content;
	private long createDate;
	private String groupName;
	//发送状态1,发送成功 0,
	private int isUpload;
	/**
	 * The decoded picture, kept in memory alongside the picLocal path.
	 */
	private Bitmap bm;
	private Bitmap avatarbm;
	private boolean isDeviceMine = false;// 此消息是否为自己设备上传的，消息记录判断是否显示为自己的图标

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public boolean isHas_downloadBm() {
		return has_downloadBm;
	}
	/**
	 * Can clear the flag on its own, independently of the bitmap field.
	 */
	public void setHas_downloadBm(boolean has_downloadBm) {
		this.has_downloadBm = has_downloadBm;
	}
	public int getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	public String getChatIconUrl() {
		return chatIconUrl;
	}
	public void setChatIconUrl(String chatIconUrl) {
		this.chatIconUrl = chatIconUrl;
	}
	public String getChatPhone() {
		return chatPhone;
	}
	public void setChatPhone(String chatPhone) {
		this.chatPhone = chatPhone;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getIsUpload() {
		return isUpload;
	}
	public void setIsUpload(int isUpload) {
		this.isUpload = isUpload;
	}
	public Bitmap getAvatarbm() {
		return avatarbm;
	}
	public void setAvatarbm(Bitmap avatarbm) {
		this.avatarbm = avatarbm;
	}
	public String getPicLocal() {
		return picLocal;
	}
	public void setPicLocal(String picLocal) {
		this.picLocal = picLocal;
	}
	public String getSendUser() {
		return sendUser;
	}
	public void setSendUser(String sendUser) {
		this.sendUser = sendUser;
	}
	public String getChatUser() {
		return chatUser;
	}
	public void setChatUser(String chatUser) {
		this.chatUser = chatUser;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getCreateDate() {
		return createDate;
	}
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
	public Bitmap getBm() {
		return bm;
	}
	/**
	 * Sets has_downloadBm to true even when bm is null. The flag therefore records that setBm was
	 * called, not that a bitmap is present.
	 */
	public void setBm(Bitmap bm) {
		this.bm = bm;
		this.setHas_downloadBm(true);
	}
	
	public boolean isDeviceMine() {
		return isDeviceMine;
	}
	public void setDeviceMine(boolean isDeviceMine) {
		this.isDeviceMine = isDeviceMine;
	}
	
	
}

/*
 * Wraps a native XMPP client library and turns its packed results into Java values and Android
 * messages. The library is loaded when the class initialises. Create returns a long handle, and
 * every other native method takes that handle as its first argument until Release is given it.
 * Events reach CbMsgNotify, which packs them into a QXmppMsg and posts it to the one Handler
 * stored by SetNotifyHandle. That Handler and its message id are static, so all instances share
 * them, and distory on any instance clears the Handler for all.
 */
package com.telrerex.activity;

import android.os.Handler;
import android.os.Message;

import com.telrerex.util.Loggers;

import java.io.UnsupportedEncodingException;

public class XmppClient {
	/**
	 * Exact size XmppByteToString accepts: two length bytes plus up to 1024 bytes of text.
	 */
	public static final int XMPP_RECEIVE_BYTE_ARRAY_LENGTH = 1026;
	/**
	 * Event codes that callers compare with QXmppMsg.m_notifyId, which CbMsgNotify copies from its
	 * msgId argument.
	 */
	public static final long XMPP_NOTIFY_SYS_ON_CONNECT = 128;
	public static final long XMPP_NOTIFY_SYS_DISCONNECT = 129;
	public static final long XMPP_SYS_USER_OTHERPLACE_LOGIN = 131;

	public static final long XMPP_NOTIFY_SYS_SERVER_BUSY = 130;
	public static final long XMPP_NOTIFY_GETVCARD = 0;
	public static final long XMPP_NOTIFY_UPDATEROSTER = 1;
	public static final long XMPP_NOTIFY_RECEIVE_ADDFRIEDN_REQUEST = 2;
	public static final long XMPP_NOTIFY_ADDFRIEND_OK = 3;
	public static final long XMPP_NOTIFY_ONLINE_STATUE = 4;
	public static final long XMPP_NOTIFY_UPDATEGROUP = 5;
	public static final long XMPP_NOTIFY_CREATE_GROUP = 6;
	public static final long XMPP_NOTIFY_MSG_CHART = 7;
	public static final long XMPP_NOTIFY_RECEIVE_FILE = 8;
	public static final long XMPP_NOTIFY_RECEIVE_COMMAND_WIFI = 9;
	public static final long XMPP_NOTIFI_DELETE_PERSON = 10;

	/**
	 * Static target for posted events. While it is null, CbMsgNotify only logs and drops the
	 * event.
	 */
	private static Handler m_notifyHandle = null;
	/**
	 * Becomes Message.what on every posted event, so the receiving Handler can tell these messages
	 * from its others.
	 */
	private static int m_notifyMsgId = 0;

	static {
		// Runs once when the class initialises, before any native method here can be called.
		System.loadLibrary("XmppClient-jni");
	}

	/**
	 * Event payload sent as Message.obj. The fields are package-private, so only code in this
	 * package can read them directly.
	 */
	public static class QXmppMsg {
		long m_notifyId;
		String m_group;
		String m_author;
		String m_content;
	};

	// The first two bytes hold the text length (little-endian), the UTF-8 text follows.
	public static String XmppByteToString(byte[] return_byteArray) {
		// Null is returned for a null array, an array of any other length, a length prefix over
		// 1024 or an encoding failure.
		String retStr = null;
		if (return_byteArray != null) {
			try {
				// Any other length, including a short array, yields null, so output buffers need
				// exactly this size to be decoded here.
				if (XMPP_RECEIVE_BYTE_ARRAY_LENGTH == return_byteArray.length) {
					// Example: bytes [0]=0x05 and [1]=0x00 give 0*256+5 = 5, so bytes 2 to 6 are
					// decoded. Masking with 0xFF stops a byte of 0x80 or above from being read as
					// negative.
					int textLength = (return_byteArray[1] & 0xFF) * 256 + (return_byteArray[0] & 0xFF);
					// Keeps the decode inside the array. Bytes 0x01, 0x04 give 1025, which is over
					// 1024, so null is returned.
					if (textLength <= return_byteArray.length - 2) {
						retStr = new String(return_byteArray, 2, textLength, "UTF-8");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return retStr;
	}

	/**
	 * Both values are static and replace any earlier pair. Later events go only to this Handler.
	 */
	public static void SetNotifyHandle(Handler msgHandler, int msgId) {
		m_notifyHandle = msgHandler;
		m_notifyMsgId = msgId;
	}

	/**
	 * Clears the static Handler shared by all instances, so events are dropped until
	 * SetNotifyHandle runs again.
	 */
	public void distory() {
		m_notifyHandle = null;
	}

	public QXmppMsg CreatMsg() {
		return new QXmppMsg();
	}

	/**
	 * The time argument is logged but not copied into the QXmppMsg, so receivers never see it.
	 */
	public static void CbMsgNotify(long msgId, String group, String author, String time, String content) {
		Loggers.i("CbMsgNotify", "msgId:" + msgId + " group:" + group + " author:" + author + " time:" + time + " content:" + content);
		if (m_notifyHandle != null) {
			QXmppMsg param = new QXmppMsg();
			param.m_notifyId = msgId;
			param.m_group = group;
			param.m_author = author;
			param.m_content = content;

			// arg1 and arg2 are always 0. The event kind is carried only in param.m_notifyId.
			Message msg = m_notifyHandle.obtainMessage(m_notifyMsgId, 0, 0, param);
			m_notifyHandle.sendMessage(msg);
		}
	}

	/**
	 * The returned long is the handle that each later native call here takes.
	 */
	public native long Create(String account, String password, String server);

	public native void Release(long hadle);

	public native boolean Login(long handle);

	public native boolean Logout(long handle);

	public native boolean IsConnected(long handle);

	public native boolean IsOnline(long handle, String userId);

	public native boolean AddFriend(long handle, String userId, String nickName, String message);

	public native boolean InviteFriend(long handle, String tel, String name);

	public native boolean DeleteFriend(long handle, String account);

	public native char GetPinyinFirstLetter(long handle, long index);

	/**
	 * XmppByteToString decodes only arrays of exactly XMPP_RECEIVE_BYTE_ARRAY_LENGTH bytes, so
	 * these output buffers need that length to be read with it.
	 */
	public native boolean GetFriendInfoByIndex(long handle, long index, byte[] userId, byte[] userName, byte[] icon);
	
	public native boolean GetFriendInfoByUserId(long handle,String userId,byte[] nickName,byte[] icon);

	public native long GetFriendCount(long handle);

	public native long GetGroupMemberCount(long handle, String groupId);

	public native boolean GetGroupMemberInfo(long handle, String groupId, long index, byte[] userId, byte[] userName, byte[] icon);

	public native boolean AddFriendACK(long handle, String friendId, long nRequestId);

	public native boolean GetGroupInfo(long handle, long index, byte[] gid, byte[] name);

	public native long GetGroupCount(long handle);

	public native boolean ChangeGroupNickname(long handle, String groupId, String newName);

	public native String FindGroupId(long handle, String name);

	public native boolean CreateGroup(long handle, String group_name, byte[] group_id);

	public native boolean ban(long handle, String account, String gid);

	public native boolean leave(long handle, String gid);

	public native boolean SendFile(long handle, String to, String gid, String fileName);

	public native boolean SendChart(long handle, String to, String gid, String msg);

	public native boolean SendCommand(long handle, String to, String gid, String com);

	public native boolean IsDevice(long handle, String account);
	
	public native boolean IsDeviceMine(long handle,String account);

	public native boolean SetFileReceivePath(long handle, String path);

	public native String GetOwnerNickName(long handle);

	public native String GetOwnerSex(long handle);

	public native String GetOwnerBirthday(long handle);

	public native String GetOwnerArea(long handle);

	public native String GetOwnerFeeling(long handle);

	public native String GetOwnerWeight(long handle);

	public native String GetOwnerHeight(long handle);
	
	public native String GetOwnerEmail(long handle);

	public native boolean SetOwnerNickName(long handle, String value);

	public native boolean SetOwnerSex(long handle, String value);

	public native boolean SetOwnerBirthday(long handle, String value);

	public native boolean SetOwnerArea(long handle, String value);

	public native boolean SetOwnerFeeling(long handle, String value);

	public native boolean SetOwnerWeight(long handle, String value);

	public native boolean SetOwnerHeight(long handle, String value);
	
	public native boolean SetOwnerEmail(long handle,String value);

	public native boolean SetFriendAthorName(long handle, String account, String value);

	public native boolean GetFriendSex(long handle, String account, byte[] value);
	public native boolean GetFriendWeight(long handle,String account,byte[]value);
	public native boolean GetFriendHeight(long handle,String account,byte[]value);
	public native boolean GetFriendBirthday(long handle,String account,byte[]value);
	public native boolean GetFriendEmail(long handle,String account,byte[]value);
	public native boolean GetFriendArea(long handle,String account,byte[]value);
	public native boolean GetFriendFeeling(long handle,String account,byte[]value);

	public native String GetOwnerIconUrl(long handle);

	public native boolean SetOwnerIconUrl(long handle, String value);

	public native boolean IsGroupManage(long handle, String gId, String account);

	public native boolean SendFetchVcardRequest(long handle, String account);
}

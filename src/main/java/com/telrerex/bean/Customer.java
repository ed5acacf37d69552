/*
 * Process-wide static holder for the logged-in user's phone number, password and location, storage
 * paths under external storage, and default avatar dimensions. No instance is needed, and the
 * values live only as long as the process does.
 */
package com.telrerex.bean;

import android.os.Environment;

/**
 * 用户信息
 */
public class Customer {
	
	public static String phone;//手机号
	public static String pwd;//密码
	public static String yanzhengkey;
	//声音的做的判别
	public static int fristLogin=0;

	public static String mLatitude;//纬度
	public static String mLongtitude;//经度


	/**
	 * These paths are computed once, when the class loads. The voice and video folders are
	 * dot-prefixed subfolders, and LOCAL_APK_PATH has no trailing slash, unlike the others.
	 */
	public static String LOCAL_sound_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/telrerex/";

	public static String LOCAL_voice_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/telrerex/.voice/";
	public static String LOCAL_vedio_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/telrerex/.vedio/";

	public static String LOCAL_APK_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/telrerex";
	public static int avatarWidth = 100;
	public static int avatarHeight = 100;
	public static String finishLanding = "Action_chaopai_finishLanding";
	/**
	 * A separate boolean flag, distinct from the int fristLogin above.
	 */
	public static boolean firstLogin=false;
}

/*
 * Wraps android.util.Log behind one static switch that starts off, so nothing is written until
 * setShowLog(true) is called; every method checks it first. String.valueOf turns a null tag or
 * message into the text null, so Log never receives null for either.
 */
package com.telrerex.util;

import android.util.Log;

/**
 * 日志输出，setShowLog(false)时不输出
 */
public class Loggers {

	private static boolean showLog = false;

	public static void setShowLog(boolean show) {
		showLog = show;
	}

	public static void i(String tag, String msg) {
		if (showLog) {
			Log.i(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (showLog) {
			Log.d(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg, Throwable e) {
		if (showLog) {
			Log.d(String.valueOf(tag), String.valueOf(msg), e);
		}
	}

	public static void w(String tag, String msg) {
		if (showLog) {
			Log.w(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (showLog) {
			Log.e(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable e) {
		if (showLog) {
			Log.e(String.valueOf(tag), String.valueOf(msg), e);
		}
	}
}

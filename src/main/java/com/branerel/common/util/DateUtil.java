/*
 * Formats a Date as year-month-day hour:minute text in the device's default locale, building a new
 * formatter on each call.
 */
package com.branerel.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * 格式化为 yyyy-MM-dd HH:mm
	 */
	public static String formatDatetime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}
}

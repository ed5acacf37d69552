/*
 * Two static helpers: one reads a manifest meta-data entry as a string, the other stores a boolean
 * bind flag in the default shared preferences.
 */
package com.branerel.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Utils {

	/**
	 * 读取AndroidManifest.xml中application的meta-data，没有时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		// A null context or key gives null without querying the package manager.
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				Object value = metaData.get(metaKey);
				// String.valueOf turns non-string meta-data into text, for example an integer 123
				// becomes "123".
				return value == null ? null : String.valueOf(value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached when the application has no meta-data bundle or its own package lookup fails.
		return null;
	}

	/**
	 * 记录推送通道是否绑定成功
	 */
	public static void setBind(Context context, boolean flag) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously and blocks until the value is stored. Readers must use the
		// same key, bind_flag.
		sp.edit().putBoolean("bind_flag", flag).commit();
	}
}

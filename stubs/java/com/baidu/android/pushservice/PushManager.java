/*
 * Plain stand-in for the Baidu Cloud Push SDK (not served by any package registry): only the
 * members the app calls. startWork binds at once: it broadcasts the bind result to the app's own
 * receiver, with a user id and channel id made from the api key, the package and the device id.
 */
package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {
	private static final Map<Integer, CustomPushNotificationBuilder> builders = new HashMap<Integer, CustomPushNotificationBuilder>();
	private static int requestCount = 0;

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, String.valueOf(++requestCount));
		if (loginType != PushConstants.LOGIN_TYPE_API_KEY || TextUtils.isEmpty(apiKey)) {
			// Without an api key the bind fails; the ids stay null as the callback documents.
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 1);
		} else {
			String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			UUID id = UUID.nameUUIDFromBytes((apiKey + "/" + context.getPackageName() + "/" + device).getBytes());
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
			intent.putExtra(PushConstants.EXTRA_APP_ID, apiKey);
			intent.putExtra(PushConstants.EXTRA_USER_ID, String.valueOf(id.getMostSignificantBits() & Long.MAX_VALUE));
			intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, String.valueOf(id.getLeastSignificantBits() & Long.MAX_VALUE));
		}
		context.sendBroadcast(intent);
	}

	/** Usage statistics in the SDK; the stand-in keeps none. */
	public static void activityStarted(Activity activity) {
	}

	/** Usage statistics in the SDK; the stand-in keeps none. */
	public static void activityStoped(Activity activity) {
	}

	public static void setNotificationBuilder(Context context, int notificationBuilderId, CustomPushNotificationBuilder builder) {
		// Only stored here and never read, unlike the SDK, which styles the notifications it shows
		// with the builder registered under that id.
		builders.put(notificationBuilderId, builder);
	}
}

/*
 * Plain stand-in for the Baidu Cloud Push SDK (not served by any package registry): only the
 * members the app calls. It holds the notification style the app sets up.
 */
package com.baidu.android.pushservice;

/**
 * The SDK builds notifications from these; this stub only stores them.
 */
public class CustomPushNotificationBuilder {
	private final int layoutId;
	private final int iconViewId;
	private final int titleViewId;
	private final int textViewId;
	private int notificationFlags;
	private int notificationDefaults;
	private int statusbarIcon;
	private int layoutDrawable;
	private String notificationSound;

	public CustomPushNotificationBuilder(int layoutId, int iconViewId, int titleViewId, int textViewId) {
		this.layoutId = layoutId;
		this.iconViewId = iconViewId;
		this.titleViewId = titleViewId;
		this.textViewId = textViewId;
	}

	public void setNotificationFlags(int flags) {
		this.notificationFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.notificationDefaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		this.statusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		this.layoutDrawable = drawable;
	}

	public void setNotificationSound(String sound) {
		this.notificationSound = sound;
	}
}

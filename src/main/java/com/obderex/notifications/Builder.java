/*
 * Static entry point for building notifications. When the class loads, it picks one
 * NotificationBuilderVersionImpl based on the platform version, then forwards both build calls to
 * it unchanged.
 */
package com.obderex.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Creates notifications through the implementation matching the platform
 * version.
 */
public class Builder {

	static NotificationBuilderVersionImpl IMPL;
	static {
		// API level 11 and later use the Honeycomb implementation. Older devices get the base one,
		// which fills Notification fields directly and calls setLatestEventInfo.
		if (Build.VERSION.SDK_INT >= 11) {
			IMPL = new HoneycombNotificationBuilderVersionImpl();
		} else {
			IMPL = new BaseNotificationBuilderVersionImpl();
		}
	}

	public static Notification createOnGoingNotification(Context context,
			int channel, int pvs) {
		return IMPL.createOnGoingNotification(context, channel, pvs);
	}

	public static Notification createNotification(Context context,
			CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText, int iconId, int number, Intent intent) {
		return IMPL.createNotification(context, tickerText, contentTitle,
				contentText, iconId, number, intent);
	}

}

/*
 * Notification builder for API level 11 and later, as chosen by Builder. It holds no state and
 * passes every argument unchanged to the matching static method of NotificationBuilderHoneycomb,
 * returning whatever Notification that method builds.
 */
package com.obderex.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.obderex.notifications.honeycomb.NotificationBuilderHoneycomb;

class HoneycombNotificationBuilderVersionImpl implements
		NotificationBuilderVersionImpl {

	@Override
	public Notification createOnGoingNotification(Context context, int channel,
			int pvs) {
		return NotificationBuilderHoneycomb.createOnGoingNotification(context,
				channel, pvs);
	}

	@Override
	public Notification createNotification(Context context,
			CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText, int iconId, int number, Intent intent) {
		return NotificationBuilderHoneycomb.createNotification(context,
				tickerText, contentTitle, contentText, iconId, number, intent);
	}
}

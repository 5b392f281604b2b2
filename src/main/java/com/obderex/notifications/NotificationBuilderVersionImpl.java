/*
 * Contract between Builder and its per-version implementations. One method builds the ongoing
 * status notification; the other builds an alerting notification for a given intent.
 */
package com.obderex.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

interface NotificationBuilderVersionImpl {
	public Notification createOnGoingNotification(Context context, int channel, int pvs);
	public Notification createNotification(Context context, CharSequence tickerText,
			CharSequence contentTitle, CharSequence contentText, int iconId,
			int number, Intent intent);
}

/*
 * Builds two kinds of status-bar notification with Notification.Builder: a persistent one showing
 * how many channels are connected, and a dismissable one for single events. The persistent one
 * opens the ObdeRex activity when tapped. The event one opens the caller's intent, and its
 * vibration, sound and light defaults are read from the shared preferences, each defaulting to on.
 */
package com.obderex.notifications.honeycomb;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.utils.Utilities;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationBuilderHoneycomb {
	public static Notification createOnGoingNotification(Context context, int countChannels, int notificationsCount) {
		// The status string is formatted with countChannels as its argument.
		String message = context.getResources().getString(R.string.status_notification_override, countChannels);
		String notificationTitle = context.getResources().getString(R.string.default_server);
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_icon);
		android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
		// Ongoing keeps the notification from being swiped away, and only-alert-once stops a
		// repost under the same id from sounding again.
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		builder.setContentTitle(notificationTitle);
		builder.setContentText(message);
		int icon = R.drawable.status_bar_icon_connected;
		builder.setSmallIcon(icon);
		builder.setLargeIcon(largeIconBitmap);
		Intent gotoScreen = new Intent(context, ObdeRex.class);
		// With request code 0 and no flags, a matching PendingIntent that already exists is reused
		// as it is.
		PendingIntent gotoPendingIntent = PendingIntent.getActivity(context, 0, gotoScreen, 0);
		builder.setContentIntent(gotoPendingIntent);
		builder.setNumber(notificationsCount);
		return builder.getNotification();
	}

	public static Notification createNotification(Context context, CharSequence ticker, CharSequence title,
			CharSequence content, int icon, int number, Intent gotoScreen) {
		android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
		int defaults = 0;
		builder.setAutoCancel(true);
		builder.setOnlyAlertOnce(true);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setNumber(number);
		builder.setSmallIcon(icon);
		builder.setTicker(ticker);

		// All event notifications share request code 0, so FLAG_UPDATE_CURRENT makes the newest
		// gotoScreen extras replace those of an equal pending intent.
		PendingIntent gotoPendingIntent = PendingIntent.getActivity(context, 0, gotoScreen, PendingIntent.FLAG_UPDATE_CURRENT);

		// Each enabled preference adds its flag, for example vibrate on, sound off and led on
		// gives DEFAULT_VIBRATE | DEFAULT_LIGHTS.
		defaults = ((Utilities.getPreferences().getBoolean("notification_vibrate", true)) ? Notification.DEFAULT_VIBRATE
				: 0)
				| ((Utilities.getPreferences().getBoolean("notification_sound", true)) ? Notification.DEFAULT_SOUND : 0)
				| ((Utilities.getPreferences().getBoolean("notification_led", true)) ? Notification.DEFAULT_LIGHTS : 0);

		builder.setDefaults(defaults);
		builder.setContentIntent(gotoPendingIntent);
		return builder.getNotification();
	}
}

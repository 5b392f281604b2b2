package com.obderex.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.utils.Utilities;

/**
 * Builds notifications for platform versions below 11 by filling Notification fields and a custom
 * RemoteViews layout.
 */
class BaseNotificationBuilderVersionImpl implements
		NotificationBuilderVersionImpl {

	/**
	 * Cached across calls and instances because finding it means inflating a throwaway
	 * notification layout.
	 */
	private static Integer mNotificationTextColor = null;

	public Notification createOnGoingNotification(Context context, int channel,
			int pvs) {

		String number = context.getResources().getString(
				R.string.status_bar_notification_number, channel);
		String tab_text = context.getResources().getString(
				R.string.app_name);
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.on_going_notification);
		contentView.setImageViewResource(R.id.image,
				R.drawable.notification_ongoing_icon);
		contentView.setTextViewText(R.id.notification_title, tab_text);
		contentView.setTextViewText(R.id.notification_subtext, number);
		// Below version 9 the custom layout does not pick up the system notification text color,
		// so the color is read from a stock notification and applied explicitly.
		if (Build.VERSION.SDK_INT < 9) {
			if (mNotificationTextColor == null) {
				mNotificationTextColor = getTextColor(context);
			}
			contentView.setTextColor(R.id.notification_title,
					mNotificationTextColor);
			contentView.setTextColor(R.id.notification_subtext,
					mNotificationTextColor);
		}

		Notification notification = new Notification();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, ObdeRex.class), 0);
		notification.icon = R.drawable.status_bar_icon;
		notification.contentIntent = contentIntent;
		notification.contentView = contentView;
		notification.number = pvs;
		// Ongoing only: the user cannot swipe it away, and the pending intent reopens the main
		// activity.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	
	/**
	 * Inflates a stock notification whose title and text are "ObdeRex" and reads the color of
	 * that text; falls back to black on any failure.
	 */
	private int getTextColor(Context context) {
		int color;
		try {
			Notification notification = new Notification();
			notification.setLatestEventInfo(context, "ObdeRex", "ObdeRex",
					null);

			LinearLayout group = new LinearLayout(context);
			ViewGroup event = (ViewGroup) notification.contentView.apply(
					context, group);
			color = recurseGroup(event);
			// We do not want to reuse the LinearLayout so remove all view
			group.removeAllViews();
		}
		// In case of a problem, return black.
		catch (Exception e) {
			color = Color.BLACK;
		}
		return color;
	}

	/**
	 * Depth-first search for the TextView showing "ObdeRex". It returns from the first nested
	 * ViewGroup found, so later siblings of that group are never searched.
	 */
	private int recurseGroup(ViewGroup event) {
		final int count = event.getChildCount();
		// In this case, we should not have any view that is not a viewgroup or
		// textview.
		for (int i = 0; i < count; i++) {
			if (event.getChildAt(i) instanceof TextView) {
				TextView textView = (TextView) event.getChildAt(i);
				if ("ObdeRex".equals(textView.getText().toString()))
					return textView.getTextColors().getDefaultColor();
			}
			else if (event.getChildAt(i) instanceof ViewGroup) {
				return recurseGroup((ViewGroup) event.getChildAt(i));
			}
		}
		// We should not go here except is something went wrong.
		return Color.BLACK;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Notification createNotification(Context context,
			CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText, int iconId, int number, Intent intent) {
		Notification notification = new Notification(iconId, tickerText,
				System.currentTimeMillis());

		notification.setLatestEventInfo(context, contentTitle, contentText,
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Vibration, sound and LED each default to on when the preference was never set.
		if (Utilities.getPreferences().getBoolean("notification_vibrate", true))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (Utilities.getPreferences().getBoolean("notification_sound", true))
			notification.defaults |= Notification.DEFAULT_SOUND;
		if (Utilities.getPreferences().getBoolean("notification_led", true))
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Alerts only on the first post for this id and is removed when the user taps it.
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE
				| Notification.FLAG_AUTO_CANCEL;
		notification.number = number;
		return notification;
	}

}

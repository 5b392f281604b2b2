/*
 * Process-wide singleton that posts the app's status-bar notifications. Its public methods only
 * post messages to a NotificationHandler, which calls back into the package-private Internal
 * methods and edits the counter fields, so all building and posting happens on the handler's
 * thread. setService must run before createHandler. Until createHandler has run, every public
 * request is silently dropped because mHandler is null. PV and HL alerts are skipped while the app
 * is visible or while their preference is off.
 */
package com.obderex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Service;
import com.obderex.mirc.mIRC;
import com.obderex.utils.Utilities;

public final class NotificationFactory {

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile NotificationFactory sInstance = null;
	private Service mService;
	/**
	 * Package-private so NotificationHandler can reset them. Each counter becomes the number shown
	 * on its kind of notification.
	 */
	int mNbrPVNotifications;
	int mNbrHLNotifications;
	int mNbrGlobalNotifications;
	private Handler mHandler;
	/**
	 * Set in createHandler; used by the Internal methods and by the handler's cancel-all.
	 */
	NotificationManager mNotificationManager;


	private NotificationFactory() {
		
	}


	
	
	/**
	 * The first null test skips the lock once the instance exists. The second test, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static NotificationFactory getInstance() {
		if (sInstance == null) {
			synchronized (NotificationFactory.class) {
				if (sInstance == null) {
					sInstance = new NotificationFactory();

				}
			}
		}
		return sInstance;

	}

	public void setService(Service service) {
		mService = service;
	}

	/**
	 * Needs setService first, because it reads the notification service from mService. The
	 * no-argument Handler constructor binds the handler to the calling thread's Looper, so that
	 * thread must have one. Calling again replaces the handler and sets all three counters back to
	 * 0.
	 */
	public void createHandler() {
		mNotificationManager = (NotificationManager) mService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mHandler = new NotificationHandler(this);

	}

	/**
	 * Increment 0 means the ongoing notification shows number 0 and the global counter is not
	 * touched.
	 */
	public void updateMainNotification() {
		updateMainNotification(0);
	}

	/**
	 * increment == 1 increments the global counter when the app is hidden; any other value shows 0.
	 */
	public void updateMainNotification(int increment) {
		if (mHandler != null) {
			final Message msg = mHandler.obtainMessage(
					NotificationHandler.DEFAULT_NOTIFICATION,
					NotificationHandler.MAIN_NOTIFICATION, increment);
			mHandler.sendMessage(msg);
		}
	}

	public void showPVNotification(NotificationData data) {
		if (mHandler != null) {
			// PV_NOTIFICATION goes in arg1, and the data rides along as the message object.
			final Message msg = mHandler.obtainMessage(
					NotificationHandler.SHOW_NOTIFICATION,
					NotificationHandler.PV_NOTIFICATION, 0, data);
			mHandler.sendMessage(msg);
		}
	}

	public void showHLNotification(NotificationData data) {
		if (mHandler != null) {
			final Message msg = mHandler.obtainMessage(
					NotificationHandler.SHOW_NOTIFICATION,
					NotificationHandler.HL_NOTIFICATION, 0, data);
			mHandler.sendMessage(msg);
		}
	}

	public void resetCounters() {
		if (mHandler != null) {
			// This overload puts 0 into obj, so arg1 keeps its default of 0, which the handler
			// reads as "reset all three counters".
			final Message msg = mHandler.obtainMessage(
					NotificationHandler.RESET_COUNTER, 0);
			mHandler.sendMessage(msg);
		}
	}

	public void resetMainCounter() {
		if (mHandler != null) {
			// MAIN_NOTIFICATION in arg1 resets only the global counter.
			final Message msg = mHandler.obtainMessage(
					NotificationHandler.RESET_COUNTER,
					NotificationHandler.MAIN_NOTIFICATION, 0);
			mHandler.sendMessage(msg);
		}
	}

	public void cancelNotifications() {
		if (mHandler != null) {
			// As in resetCounters, arg1 stays 0, which makes the handler cancel every notification
			// this app has posted.
			final Message msg = mHandler.obtainMessage(
					NotificationHandler.CANCEL_NOTIFICATION, 0);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the handler thread. Posts under one fixed id, so each call replaces the previous
	 * ongoing notification. The connected-server count goes in as channel, and pvs becomes the
	 * displayed number.
	 */
	final void updateMainNotificationInternal(int pvs) {
		if (mService != null) {
			final int channel = mService.getConnectedServerCount();
			Notification notification = Builder.createOnGoingNotification(
					mService, channel, pvs);
			mNotificationManager.notify(R.string.app_name, notification);
		}
	}

	/**
	 * Returns whether a notification was posted. When it returns false, the PV counter is not
	 * incremented. data.server must be non-null.
	 */
	final boolean showPVNotificationInternal(NotificationData data) {
		if (mService == null || Utilities.isApplicationVisible()
				|| !Utilities.getPreferences()
						.getBoolean("preference_programme_notifications_pv",
								true)) {
			return false;
		}
		final String title = mService.getString(
				R.string.status_bar_notification_pv, data.name);
		final Intent intent = new Intent(mService, ObdeRex.class);
		intent.setAction("obderex.onpv");
		intent.putExtra("com.obderex.server_id", data.server.getId());
		intent.putExtra("com.obderex.from", data.viewName);
		// Example: server "net" and message "hi" give "[net] hi", which mIRC.toSpannable then
		// turns into styled text.
		String messageNotification = "[" + data.server.getName() + "] ";
		messageNotification += data.message;
		Spanned message = mIRC.toSpannable(messageNotification);
		// Pre-increment: the first PV after a reset shows 1, and the next shows 2.
		final Notification notification = Builder.createNotification(mService,
				title, title, message, R.drawable.status_bar_icon,
				++mNbrPVNotifications, intent);
		// Fixed id, so a new PV notification replaces the previous one while its number carries
		// the running count.
		mNotificationManager.notify(R.id.notification_pv_id, notification);
		return true;

	}

	final boolean showHLNotificationInternal(NotificationData data) {
		if (mService == null || Utilities.isApplicationVisible()
				|| !Utilities.getPreferences()
						.getBoolean("preference_programme_notifications_hl",
								true)) {
			return false;
		}
		final Intent intent = new Intent(mService, ObdeRex.class);
		intent.setAction("obderex.onhl");
		intent.putExtra("com.obderex.server_id", data.server.getId());
		intent.putExtra("com.obderex.from", data.viewName);
		final String title = mService
				.getString(R.string.status_bar_notification_hl_topic);
		final String message = mService.getString(
				R.string.status_bar_notification_hl_message, data.name);
		// HL text also names the view: server "net" with view "#a" gives "[net:#a] " before the
		// message.
		String completemessage = "[" + data.server.getName() + ":"
				+ data.viewName + "] ";
		completemessage += data.message;
		Spanned msgNotification = mIRC.toSpannable(completemessage);
		final Notification notification = Builder.createNotification(mService,
				title, message, msgNotification, R.drawable.status_bar_icon,
				++mNbrHLNotifications, intent);
		// Separate fixed id, so HL and PV notifications each replace only their own kind.
		mNotificationManager.notify(R.id.notification_hl_id, notification);
		return true;
	}
}

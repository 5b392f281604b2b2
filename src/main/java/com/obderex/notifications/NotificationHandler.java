/*
 * Runs all of NotificationFactory's notification work on one thread. Each message is dispatched by
 * what, then by arg1, either to a factory Internal method or to a direct edit of the factory's
 * counter fields. Any code or subtype not matched falls through without effect.
 */
package com.obderex.notifications;

import android.os.Handler;
import android.os.Message;

import com.obderex.utils.Utilities;

class NotificationHandler extends Handler {

	static final int RESET_COUNTER = 3;
	static final int SHOW_NOTIFICATION = 0;
	/**
	 * The arg1 subtypes are negative so they never clash with 0, which in the cancel and reset
	 * cases means "all".
	 */
	static final int MAIN_NOTIFICATION = -3;
	static final int HL_NOTIFICATION = -1;
	static final int PV_NOTIFICATION = -2;
	static final int DEFAULT_NOTIFICATION = 2;
	static final int CANCEL_NOTIFICATION = 1;
	final NotificationFactory factory;

	public NotificationHandler(NotificationFactory notificationFactory) {
		factory = notificationFactory;
		// A newly created handler restarts every counter from 0.
		resetCounters();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DEFAULT_NOTIFICATION:
			switch (msg.arg1) {
			case MAIN_NOTIFICATION:
				// Counts only when the app is hidden and arg2 is 1. For example, a counter at 2
				// becomes 3 and the notification shows 3. Otherwise it shows 0 and the counter
				// stays as it is.
				factory.updateMainNotificationInternal(!Utilities
						.isApplicationVisible() && msg.arg2 == 1 ? ++factory.mNbrGlobalNotifications : 0);
				break;
			}
			break;
		case SHOW_NOTIFICATION:
			switch (msg.arg1) {
			case PV_NOTIFICATION:
				factory.showPVNotificationInternal((NotificationData) msg.obj);
				break;
			case HL_NOTIFICATION:
				factory.showHLNotificationInternal((NotificationData) msg.obj);
				break;
			}
			break;
		case CANCEL_NOTIFICATION:
			switch (msg.arg1) {
			case 0:
				// Only arg1 0 cancels anything; every other value falls to the empty default.
				cancelAllNotifications();
			default:
				break;
			}
			break;
		case RESET_COUNTER:
			switch (msg.arg1) {
			case MAIN_NOTIFICATION:
				// Clears only the global counter; the PV and HL counts continue.
				resetGlobalCounter();
				break;
			case 0:
				resetCounters();
				break;
			default:
				break;
			}

			break;

		default:
			break;
		}
		super.handleMessage(msg);
	}

	private void cancelAllNotifications() {
		factory.mNotificationManager.cancelAll();

	}

	private void resetCounters() {
		factory.mNbrHLNotifications = factory.mNbrPVNotifications = factory.mNbrGlobalNotifications = 0;

	}

	private void resetGlobalCounter() {
		factory.mNbrGlobalNotifications = 0;
	}
}

/*
 * Mutable holder, sent as a Handler message object, whose four fields the factory copies into
 * notification titles, text and intent extras.
 */
package com.obderex.notifications;

import com.obderex.irc.Server;

public final class NotificationData {

	public String name;
	public String message;
	public String viewName;
	public Server server;

	public NotificationData(String name, String message, String viewName,
			Server server) {
		this.name = name;
		this.message = message;
		this.viewName = viewName;
		this.server = server;

	}

}

/*
 * Reads PONG replies; when the token yields a ping time it is reported as a number, otherwise the
 * raw token is passed on.
 */
package com.obderex.parser.irc;

import android.util.Log;

import com.obderex.ctcp.CTCPHelper;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class PongHandler implements HandlerFunction {
	@Override
	public boolean process(Server server, User sender, Matcher groups) {
		Log.i("ObdeRex", "Pong received: " + groups.group(1));
		long ping = CTCPHelper.getPingTime(groups.group(1));
		if (ping < 0) {
			server.onPong(groups.group(1));
		} else {
			server.onPong(ping);
		}
		return true;
	}
}

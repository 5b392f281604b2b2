/*
 * Handles a server AUTHENTICATE line during SASL login, logging the payload and passing it to the
 * server's authentication step.
 */
package com.obderex.parser.irc;

import android.util.Log;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class AuthHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		Log.i("ObdeRex", "Get a Auth response: " + pGroups.group(1));

		pServer.onAuthenticate(pGroups.group(1));
		return true;
	}
}

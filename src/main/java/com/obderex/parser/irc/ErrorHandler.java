/*
 * Passes the text of a server ERROR line to the server's error handling and ends dispatch.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class ErrorHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		pServer.onError(pGroups.group(1));
		return true;
	}

}

/*
 * Handles QUIT, calling onQuitMe for our own nick and onQuit with the quit message for anyone
 * else.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class QuitHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		if (pSender.getNick().equals(pServer.getMe().getNick()))
			pServer.onQuitMe();
		else
			pServer.onQuit(pSender, pGroups.group(1));
		return true;
	}
}

/*
 * Handles NICK changes, sending our own change to onNickMe and anyone else's to onNick with the
 * new nick.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class NickHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		if (pSender.getNick().equals(pServer.getMe().getNick()))
			pServer.onNickMe(pGroups.group(1));
		else
			pServer.onNick(pSender, pGroups.group(1));
		return true;
	}
}

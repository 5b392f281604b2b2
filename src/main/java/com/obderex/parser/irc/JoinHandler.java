/*
 * Routes a JOIN either to our own join path or to a member join, by comparing the sender's nick
 * with ours.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class JoinHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		if (pSender.getNick().equals(pServer.getMe().getNick()))
			pServer.onJoinMe(new ProtectedName(pGroups.group(1)));
		else
			pServer.onJoin(new ProtectedName(pGroups.group(1)), pSender);
		return true;
	}
}

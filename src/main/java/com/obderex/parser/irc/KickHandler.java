/*
 * Handles KICK. Group 1 is the channel, group 2 the kicked nick and group 3 the reason, and a kick
 * aimed at our own nick takes the onKickMe path.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class KickHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		if (pGroups.group(2).equals(pServer.getMe().getNick()))
			pServer.onKickMe(pSender, new ProtectedName(pGroups.group(1)), pGroups.group(3));
		else
			pServer.onKick(pGroups.group(2), pSender, new ProtectedName(pGroups.group(1)), pGroups.group(3));
		return true;
	}
}

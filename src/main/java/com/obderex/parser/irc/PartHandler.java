/*
 * Handles PART, sending our own part to onPartMe and anyone else's to onPart with a reason.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class PartHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		String reason = "";
		// Group 2 holds the rest of the line, so " :bye" loses its space and colon to give "bye".
		if (!pGroups.group(2).equals(""))
			reason = pGroups.group(2).substring(2);

		if (pSender.getNick().equals(pServer.getMe().getNick()))
			pServer.onPartMe(new ProtectedName(pGroups.group(1)));
		else
			pServer.onPart(pSender, new ProtectedName(pGroups.group(1)), reason);

		return true;
	}
}

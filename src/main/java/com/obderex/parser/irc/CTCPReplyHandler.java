/*
 * Reads CTCP replies carried in NOTICE lines, routing PING replies to the ping-time path and all
 * others to a generic reply callback with the lower-cased command.
 */
package com.obderex.parser.irc;

import com.obderex.ctcp.CTCPHelper;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.Locale;
import java.util.regex.Matcher;

class CTCPReplyHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		String text = pGroups.group(2);
		String[] groups = text.split(" ", 2);

		// Without an argument the line is left unhandled, and returning false lets later NOTICE
		// patterns try it.
		if (groups.length == 2)
		{
			String command = groups[0].toLowerCase(Locale.US);

			if (command.equals("ping"))
			{
				long ping = CTCPHelper.getPingTime(groups[1]);
				pServer.onCTCPPingReply(pSender.getNick(), ping);
			}
			else
				pServer.onCTCPReply(pSender.getNick(), command, groups[1]);
		}
		else
			return false;

		return true;
	}
}

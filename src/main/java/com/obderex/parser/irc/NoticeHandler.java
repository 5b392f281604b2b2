/*
 * Delivers plain NOTICE lines. A target starting with one of the server's channel prefixes goes to
 * the channel, and any other target is shown as a private notice.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class NoticeHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		for (char chan : pServer.getChanStartsWith())
		{
			// A target starting with a channel prefix is a channel notice
			if (pGroups.group(1).length() > 0 && pGroups.group(1).charAt(0) == chan)
			{
				pServer.onNoticeChan(pSender, new ProtectedName(pGroups.group(1)), pGroups.group(2));
				return true;
			}
		}
		// A missing sender, from a prefixless NOTICE, or a server-name sender is shown as a notice
		// from the server's name.
		if (pSender != null && !pSender.isServerName())
			pServer.onNotice(pSender, pGroups.group(2), false);
		else
			pServer.onNotice(new User(pServer.getName(), true, pServer.getValidRanks()), pGroups.group(2), true);

		return true;
	}

}

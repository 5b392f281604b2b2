/*
 * Reports an INVITE to the server; the pattern skips the invited nick and captures the channel as
 * group 1.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class InviteHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		pServer.onInvite(pSender, new ProtectedName(pGroups.group(1)));
		return true;
	}
}

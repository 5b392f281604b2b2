/*
 * Delivers unencrypted PRIVMSG text; it only sees lines that the earlier CTCP and FiSH patterns
 * did not take.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class PrivMsgHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		pServer.onPrivmsg(pSender, new ProtectedName(pGroups.group(1)), pGroups.group(2));
		return true;
	}
}

/*
 * Forwards MODE, so "MODE #c +o nick" gives target "#c", modes "+o" and " nick" with its leading
 * space.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class ModeHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		pServer.onModes(new ProtectedName(pGroups.group(1)), pSender, pGroups.group(2), pGroups.group(3));
		return true;
	}
}

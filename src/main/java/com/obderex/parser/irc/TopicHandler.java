/*
 * Forwards a TOPIC change with its setter, the channel from group 1 and the new topic from group
 * 2.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class TopicHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		pServer.onTopic(pSender, new ProtectedName(pGroups.group(1)), pGroups.group(2));
		return true;
	}
}

/*
 * Hands the token of a server PING line to the server's onPing and ends dispatch.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

/**
 * Handles 'PING'
 *
 */
class PingHandler implements HandlerFunction 
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups) 
	{
		pServer.onPing(pGroups.group(1));
		return true;
	}
}

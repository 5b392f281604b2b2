/*
 * Contract for one message handler: returning true ends dispatch, while false lets the next
 * matching pattern run.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

public interface HandlerFunction
{
	abstract public boolean process(Server pServer, User pSender, Matcher pGroups);
}

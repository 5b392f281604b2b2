/*
 * Rewrites "/do" to "/deop" and keeps any argument, e.g. "/do nick" becomes "/deop nick", for the
 * deop handlers that follow it.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserDeopShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/do") || message.toLowerCase(Locale.US).startsWith("/do "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/deop" + message.substring(3);
    }
}

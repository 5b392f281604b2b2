/*
 * Rewrites "/dv" to "/devoice" and keeps any argument, e.g. "/dv nick" becomes "/devoice nick",
 * for the devoice handlers that follow it.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserDevoiceShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/dv") || message.toLowerCase(Locale.US).startsWith("/dv "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/devoice" + message.substring(3);
    }
}

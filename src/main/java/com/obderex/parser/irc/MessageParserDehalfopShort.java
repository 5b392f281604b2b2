/*
 * Rewrites "/dh" to "/dehalfop" and keeps any argument, e.g. "/dh nick" becomes "/dehalfop nick",
 * for the dehalfop handlers that follow it.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserDehalfopShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/dh") || message.toLowerCase(Locale.US).startsWith("/dh "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/dehalfop" + message.substring(3);
    }
}

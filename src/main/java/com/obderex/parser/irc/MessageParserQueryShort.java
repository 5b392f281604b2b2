/*
 * Rewrites "/q" to "/query" and keeps any argument, so the close and open handlers after it can
 * act on the line.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserQueryShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/q") || message.toLowerCase(Locale.US).startsWith("/q "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/query" + message.substring(2);
    }
}

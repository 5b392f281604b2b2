/*
 * Rewrites "/o" to "/op" and keeps any argument, e.g. "/o nick" becomes "/op nick", for the op
 * handlers that follow it.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserOpShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/o") || message.toLowerCase(Locale.US).startsWith("/o "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/op" + message.substring(2);
    }
}

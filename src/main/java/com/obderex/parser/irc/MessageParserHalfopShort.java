/*
 * Rewrites "/h" to "/halfop" and keeps any argument, e.g. "/h nick" becomes "/halfop nick", for
 * the halfop handlers that follow it.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserHalfopShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/h") || message.toLowerCase(Locale.US).startsWith("/h "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/halfop" + message.substring(2);
    }
}

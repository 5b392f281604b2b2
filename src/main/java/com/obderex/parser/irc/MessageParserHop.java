/*
 * Any line starting with /hop becomes a CYCLE command for the current channel, which the catch-all
 * sends raw. Any arguments are ignored.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserHop implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/hop"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/CYCLE " + channel.getName();
    }
}

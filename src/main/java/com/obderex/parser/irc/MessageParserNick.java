/*
 * Changes the local nick for "/n name" or "/nick name" through the channel's server, and skips
 * this if that server is null. The whole remainder after the first space is passed on, and the
 * line is always consumed.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserNick implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/n ") || message.toLowerCase(Locale.US).startsWith("/nick "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            if(channel.getServer() != null && params[1] != null)
            {
                channel.getServer().changeNick(params[1]);
            }
        }
        return null;
    }
}

/*
 * Kicks a nick from the current channel for "/k nick [reason]". It goes through the channel's own
 * server reference and does nothing if that reference is null. The reason defaults to a fixed
 * text.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserKick implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/k "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 3);
        if(params.length != 1 && params.length <= 3)
        {
            String customMsg = "My channel, my rules";
            // With three words, everything after the nick is the reason, spaces included.
            if(params.length == 3)
            {
                customMsg = params[2];
            }

            if(channel.getServer() != null)
            {
                channel.getServer().kick(channel.getName(), params[1], customMsg);
            }
        }
        return null;
    }
}

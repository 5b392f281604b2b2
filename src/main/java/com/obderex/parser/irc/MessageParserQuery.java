package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * For an exact "/query", closes the current view when its name is not a valid channel name, so
 * channel views stay open. The line is always consumed.
 */
class MessageParserQuery implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/query"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        ProtectedName nick = new ProtectedName(channel.getName());
        if(!server.isValidChannelName(nick))
        {
            server.removeChannel(nick);
        }
        return null;
    }
}

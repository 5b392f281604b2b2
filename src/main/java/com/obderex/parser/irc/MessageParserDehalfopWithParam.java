/*
 * Turns "/dehalfop nick" into "/mode #channel -h nick" for the current channel and passes the
 * remainder unchanged. The bare "/dehalfop" is taken by the handler listed before this one.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserDehalfopWithParam implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/dehalfop "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            return "/mode " + channel.getName() + " -h " + params[1];
        }
        return null;
    }
}

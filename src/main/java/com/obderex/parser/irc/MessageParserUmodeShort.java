package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Expands "/um args" to "/umode args", which the umode handler listed right after this one then
 * completes.
 */
class MessageParserUmodeShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/um "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            return "/umode " + params[1];
        }
        return null;
    }
}

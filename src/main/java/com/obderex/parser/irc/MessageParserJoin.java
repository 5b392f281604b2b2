package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Joins the channel named after "/j " or "/join ". The rest of the line is passed as the channel
 * key, or an empty string when there is none. The line never reaches later handlers.
 */
class MessageParserJoin implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/j ") || message.toLowerCase(Locale.US).startsWith("/join "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 3);
        if(params.length > 1)
        {
            server.join(new ProtectedName(params[1]), ((params.length == 3) ? params[2] : ""));
        }
        return null;
    }
}

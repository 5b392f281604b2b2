package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Builds "/mode <own nick> args" from "/umode args" so the user modes apply to the local nick. The
 * line arrives here directly or via "/um".
 */
class MessageParserUmode implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/umode "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            return "/mode " + server.getMe().getNick() + " " + params[1];
        }
        return null;
    }
}

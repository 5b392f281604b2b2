package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Expands "/p args" to "/part args", which the catch-all sends raw. The bare "/p" is handled by
 * the part handler listed just above.
 */
class MessageParserPartWithParam implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/p "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/part " + message.substring(3);
    }
}

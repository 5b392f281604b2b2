/*
 * Puts ":" before the quit reason so the whole reason travels as one trailing parameter, e.g.
 * "/quit bye all" becomes "/quit :bye all" for the catch-all to send.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserQuit implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/quit "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length != 2)
        {
            return null;
        }

        return "/quit :" + params[1];
    }
}

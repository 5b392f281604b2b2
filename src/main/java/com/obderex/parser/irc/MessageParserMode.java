/*
 * Expands "/m args" to "/mode args", which passes on and is sent raw by the catch-all. Because the
 * prefix "/m " includes the space, "/me" and "/msg" are not matched.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserMode implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/m "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            return "/mode " + params[1];
        }
        return null;
    }
}

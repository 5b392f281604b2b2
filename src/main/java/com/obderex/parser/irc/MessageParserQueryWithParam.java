package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Opens a private conversation with the name after "/query ". The line arrives here directly or
 * via "/q name", and it is consumed either way.
 */
class MessageParserQueryWithParam implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/query "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            server.createPV(new ProtectedName(params[1]), true);
        }
        return null;
    }
}

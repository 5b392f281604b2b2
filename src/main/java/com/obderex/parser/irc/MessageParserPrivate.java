/*
 * Opens a private conversation with whatever follows "/pv ", spaces included, and ends the chain.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserPrivate implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/pv "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        message = message.substring(4);
        server.createPV(new ProtectedName(message), true);
        return null;
    }
}

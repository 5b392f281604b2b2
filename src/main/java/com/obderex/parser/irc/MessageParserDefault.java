/*
 * Last handler and catch-all: any line starting with "/" loses the slash and is sent raw, e.g.
 * "/whois nick" as "whois nick". It returns null even without a server, so the line is then
 * dropped, not sent as chat.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

class MessageParserDefault implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.startsWith("/"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        if(server != null)
        {
            server.send(message.substring(1));
        }
        return null;
    }
}

/*
 * Expands "/w nick" to "/whois nick", which the catch-all sends raw. Because the prefix "/w "
 * includes the space, other words starting with /w are not matched.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserWhois implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/w "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            return "/whois " + params[1];
        }
        return null;
    }
}

/*
 * Exact "/devoice" becomes a ChanServ DEVOICE request for the current channel and the local nick,
 * which the catch-all later sends raw.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserDevoice implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/devoice"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/ChanServ DEVOICE " + channel.getName() + " " + server.getMe().getNick();
    }
}

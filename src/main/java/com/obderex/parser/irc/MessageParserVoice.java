/*
 * Exact "/voice" becomes a ChanServ VOICE request for the current channel and the local nick,
 * which the catch-all later sends raw.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserVoice implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/voice"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/ChanServ VOICE " + channel.getName() + " " + server.getMe().getNick();
    }
}

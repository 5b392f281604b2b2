package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Exact "/deop" becomes a ChanServ DEOP request for the current channel and the local nick, which
 * the catch-all later sends raw.
 */
class MessageParserDeop implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/deop"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/ChanServ DEOP " + channel.getName() + " " + server.getMe().getNick();
    }
}

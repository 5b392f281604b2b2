/*
 * Handles any line starting with /clear in any letter case: it empties the current channel's
 * contents, ignores anything after the word and ends the chain.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserClear implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/clear"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        channel.clear();
        return null;
    }
}

/*
 * Rewrites "/v" to "/voice" and keeps any argument, e.g. "/v nick" becomes "/voice nick", for the
 * voice handlers that follow it.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserVoiceShort implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).equals("/v") || message.toLowerCase(Locale.US).startsWith("/v "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/voice" + message.substring(2);
    }
}

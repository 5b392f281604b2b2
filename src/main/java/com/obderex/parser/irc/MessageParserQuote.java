/*
 * Strips "quote " and returns the rest as a slash command, which later handlers may still rewrite.
 * For example, "/quote w nick" reaches the whois handler as "/w nick".
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserQuote implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/quote "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        return "/" + message.substring(7);
    }
}

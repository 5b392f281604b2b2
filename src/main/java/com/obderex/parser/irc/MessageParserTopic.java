package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Turns /topic into a TOPIC line for the catch-all to send raw. When no channel is named, it uses
 * the current channel, but only if the current view is a valid channel.
 */
class MessageParserTopic implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/topic"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 3);
        // A bare "/topic" asks for the current channel's topic. Outside a channel view, the line
        // is dropped.
        if(params.length == 1)
        {
            if(server.isValidChannelName(new ProtectedName(channel.getName())))
            {
                return "/topic " + channel.getName();
            }
        }
        else if(params.length == 2)
        {
            // With one word, a channel name asks for that channel's topic, and any other word sets
            // the current channel's topic.
            if(server.isValidChannelName(new ProtectedName(params[1])))
            {
                return "/topic " + params[1];
            }
            else if(server.isValidChannelName(new ProtectedName(channel.getName())))
            {
                return "/topic " + channel.getName() + " :" + params[1];
            }
        }

        // 3 Params.
        else if(params.length == 3)
        {
            if(server.isValidChannelName(new ProtectedName(params[1])))
            {
                return "/topic " + params[1] + " :" + params[2];
            }
            else if(server.isValidChannelName(new ProtectedName(channel.getName())))
            {
                // For example, in #c, "/topic hello all" becomes "/topic #c :hello all", and the
                // ":" keeps the spaces in one parameter.
                return "/topic " + channel.getName() + " :" + params[1] + " " + params[2];
            }
        }

        return null;
    }
}

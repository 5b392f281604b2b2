package com.obderex.parser.irc;

import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;
import com.obderex.utils.Utilities;

/**
 * Leaves the current channel for a bare "/p" or "/part" in any case. The departure message is the
 * one saved in preferences, or the built-in default text. Nothing happens if the channel has no
 * server.
 */
class MessageParserPart implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.equalsIgnoreCase("/p") || message.equalsIgnoreCase("/part"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        if(channel.getServer() != null)
        {
            channel.getServer().partChan(new ProtectedName(channel.getName()), Utilities.getPreferences().getString("preference_irc_depart", server.getService().getString(R.string.default_depart_part)));
        }
        return null;
    }
}

/*
 * Sends "/me text" to the current channel as a PRIVMSG wrapped by CTCPHelper as an ACTION. It then
 * hands the same text to server.onPrivmsg as coming from the local user, with the flag set.
 */
package com.obderex.parser.irc;

import com.obderex.ctcp.CTCPHelper;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserMe implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/me "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            String result = CTCPHelper.formatCTCP("ACTION " + params[1]);
            server.send("PRIVMSG " + channel.getName() + " :" + result);
            // onPrivmsg receives params[1], not the CTCP-formatted result.
            server.onPrivmsg(server.getMe(), new ProtectedName(channel.getName()), params[1], true);
        }
        return null;
    }
}

/*
 * Sends a CTCP request for "/ctcp target command". A command equal to "ping", compared
 * case-insensitively, goes through the dedicated ping sender, and any other command is sent as
 * typed.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserCtcp implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/ctcp "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.substring(6).split(" ", 2);
        if(params.length == 2)
        {
            String param = params[1].toLowerCase(Locale.US);
            ProtectedName dest = new ProtectedName(params[0]);

            if(param.equals("ping"))
            {
                server.sendCTCPPing(dest);
            }
            else
            {
                server.sendCTCP(dest, params[1]);
            }

            // If no command follows the target, the line is returned unchanged and the catch-all
            // later sends it raw, e.g. "/ctcp nick" goes out as "ctcp nick".
            message = null;
        }
        return message;
    }
}

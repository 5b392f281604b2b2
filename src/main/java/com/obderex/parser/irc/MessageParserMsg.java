/*
 * Sends "/msg target text" to target through server.sendMessage with the flag false. A target with
 * no text, or a null server, sends nothing, yet the line is still consumed.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserMsg implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/msg "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.substring(5).split(" ", 2);
        if(params.length == 2)
        {
            if(server != null)
            {
                server.sendMessage(new ProtectedName(params[0]), params[1], false);
            }
        }
        return null;
    }
}

package com.obderex.parser.irc;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.HostHandler;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Bans and kicks a nick for "/kb nick [reason]". The nick's host is looked up through HostHandler.
 * The part after the first "@" is set as a +b mask on the current channel, and then the KICK is
 * sent with the reason or a fixed default.
 */
class MessageParserKb implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/kb "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 3);
        if(params.length != 1)
        {
            String customMsg = (params.length == 2) ? "My chan, my rules!" : params[2];
            HostHandler hostHandler = new HostHandler(server);
            String host = hostHandler.requestHost(params[1]);
            // If no host comes back, or it has no "@", neither the ban nor the kick is sent, and
            // the line is consumed either way.
            if(host != null)
            {
                int index = host.indexOf("@");
                if(index != -1)
                {
                    host = host.substring(index + 1);
                    server.send("MODE " + channel.getName() + " +b " + host);
                    server.send("KICK " + channel.getName() + " " + params[1] + " :" + customMsg);
                }
            }
        }
        return null;
    }
}

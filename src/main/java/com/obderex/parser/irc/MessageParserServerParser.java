package com.obderex.parser.irc;

import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.events.LaunchServerConnectionEvent;
import com.obderex.events.ToastEvent;
import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.irc.Server.Data;
import com.obderex.parser.MessageParser.ParserFunction;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Connects to a server from "/server name" without needing an open connection. A saved server
 * whose name matches case-insensitively is launched as it is. Otherwise a new entry is built from
 * "host" or "host:port". Each outcome is posted as an event on the default EventBus, and the line
 * is always consumed.
 */
class MessageParserServerParser implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/server "));
    }

    public String parse(Server server, Channel channel, String message)
    {
        if(server.getService().isNetworkUp())
        {
            String serverName = message.substring(8);

            // Iterate over all servers.
            for(Data srv : Database.sServers)
            {
                if(srv.getName().equalsIgnoreCase(serverName))
                {
                    EventBus.getDefault().post(new LaunchServerConnectionEvent(srv));
                    return null;
                }
            }

            // Server not yet in DB.
            Data data = new Data();

            // With one part, the port is 6667. With two parts, the port is parsed, and a
            // non-number such as "host:abc" also gives 6667. Three or more parts are rejected.
            String[] parts = serverName.split(":");
            data.setAddress(parts[0]);

            // Port specified?
            if(parts.length == 1)
            {
                data.setPort(6667);
            }
            else if(parts.length == 2)
            {
                int port;
                try
                {
                    port = Integer.parseInt(parts[1]);
                }
                catch(NumberFormatException e)
                {
                    port = 6667;
                }
                data.setPort(port);
            }
            else
            {
                // The error goes to the current channel, and no connection is launched.
                channel.addMessage(server.getService().getString(R.string.invalid_server), 4);
                return null;
            }

            EventBus.getDefault().post(new LaunchServerConnectionEvent(data));
        }
        else
        {
            // With the network down, only a toast event is posted.
            EventBus.getDefault().post(new ToastEvent(R.string.irc_connection_unavailable));
        }

        return null;
    }
}

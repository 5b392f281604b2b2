/*
 * Starts a FiSH key exchange when ECB mode is available and reports an error otherwise. The target
 * is whatever follows "/keyex". With nothing after it, the current view's name is used only if the
 * view is a private query; in a channel view nothing happens.
 */
package com.obderex.parser.irc;

import com.obderex.R;
import com.obderex.fish.Key;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Query;
import com.obderex.irc.Server;
import com.obderex.parser.MessageFormatter;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserKeyExchange implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/keyex"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        if(!server.getBlowfish().isModeSupported(Key.MODE_ECB))
        {
            server.addMessageToCurrentView(MessageFormatter.formatError(server.getService().getString(R.string.irc_fish_mode_not_supported)));
        }
        else
        {
            ProtectedName dest;
            String[] params = message.split(" ", 2);

            if(params.length > 1)
            {
                dest = new ProtectedName(params[1]);
            }
            else if(channel instanceof Query)
            {
                dest = new ProtectedName(channel.getName());
            }
            else
            {
                return null;
            }

            server.exchangeFiSHKeys(dest);
        }
        // The line is consumed in every case, which keeps the /key handler listed below from
        // reading it as a key.
        return null;
    }
}

/*
 * Stores a FiSH key when ECB mode is available and shows an error otherwise. "/key secret" keys
 * the current view, and "/key nick secret" keys nick. Everything after the nick is kept as the
 * key, so it may contain spaces. "/key" alone does nothing.
 */
package com.obderex.parser.irc;

import com.obderex.R;
import com.obderex.fish.Key;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageFormatter;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

class MessageParserKey implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        // This also matches "/keyex", but the key-exchange handler earlier in the chain always
        // consumes that line first.
        return(message.toLowerCase(Locale.US).startsWith("/key"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        if(!server.getBlowfish().isModeSupported(Key.MODE_ECB))
        {
            server.addMessageToCurrentView(MessageFormatter.formatError(server.getService().getString(R.string.irc_fish_mode_not_supported)));
        }
        else
        {
            String param;
            String[] params = message.split(" ", 3);
            ProtectedName dest;

            if(params.length == 2)
            {
                dest = new ProtectedName(channel.getName());
                param = params[1];
            }
            else if(params.length == 3)
            {
                dest = new ProtectedName(params[1]);
                param = params[2];
            }
            else
            {
                return null;
            }

            server.addFiSHKey(dest, param);
        }
        return null;
    }
}

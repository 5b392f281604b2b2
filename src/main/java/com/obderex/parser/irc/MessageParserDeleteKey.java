/*
 * Deletes a FiSH key when ECB mode is available and shows an error otherwise. "/delkey" alone
 * drops the current view's key, and "/delkey name" drops the key for everything after the space.
 * The line is consumed in every case.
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

class MessageParserDeleteKey implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/delkey"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        if(!server.getBlowfish().isModeSupported(Key.MODE_ECB))
        {
            server.addMessageToCurrentView(MessageFormatter.formatError(server.getService().getString(R.string.irc_fish_mode_not_supported)));
        }
        else
        {
            String[] params = message.split(" ", 2);
            ProtectedName dest;

            // Text glued to the word, as in "/delkeyx", gives a single part and so counts as the
            // bare form.
            if(params.length == 1)
            {
                dest = new ProtectedName(channel.getName());
            }
            else if(params.length == 2)
            {
                dest = new ProtectedName(params[1]);
            }
            else
            {
                return null;
            }

            server.deleteFiSHKey(dest);
        }
        return null;
    }
}

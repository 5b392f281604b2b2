package com.obderex.parser.irc;

import com.obderex.fish.Key;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * "/notice <target> <text>" is encrypted with the target's FiSH key when one is usable.
 */
class MessageParserNotice implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/notice"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 3);
        // Fewer than three words are consumed silently.
        if(params.length != 3)
        {
            return null;
        }

        // Get key for the target.
        Key key = server.getKey(new ProtectedName(params[1]));

        // We have a valid key.
        if(key != null && server.getBlowfish().isModeSupported(key.getMode()))
        {
            message = server.getBlowfish().encrypt(key, params[2]);
            server.send(String.format("NOTICE %s :%s", params[1], message));
            return null;
        }

        // With no usable key, the text is passed on as one trailing parameter and
        // MessageParserDefault sends it in plain form.
        return "/notice " + params[1] + " :" + params[2];
    }
}

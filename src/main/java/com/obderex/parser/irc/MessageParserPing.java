package com.obderex.parser.irc;

import android.os.SystemClock;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * With a target, "/ping nick" sends a CTCP ping. Without one, it returns "/ping" plus the
 * milliseconds since boot, e.g. "/ping 52000", which the catch-all sends as a raw PING.
 */
class MessageParserPing implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/ping"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 1)
        {
            return "/ping " + SystemClock.elapsedRealtime();
        }

        server.sendCTCPPing(new ProtectedName(params[1]));
        return null;
    }
}

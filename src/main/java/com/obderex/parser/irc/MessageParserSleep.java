package com.obderex.parser.irc;

import android.os.Looper;
import android.util.Log;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Pauses the calling thread for "/sleep ms", capped between 0 and 15000 ms, and always ends the
 * chain. On the main thread, or with no argument, nothing waits.
 */
class MessageParserSleep implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/sleep"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        String[] params = message.split(" ", 2);
        if(params.length == 2)
        {
            // This check comes before parsing so the UI thread is never blocked.
            if(Looper.getMainLooper().equals(Looper.myLooper()))
            {
                return null;
            }

            int sleep;
            try
            {
                sleep = Integer.parseInt(params[1]);
            }
            catch(NumberFormatException e)
            {
                // A value that does not parse falls back to 1000 ms.
                sleep = 1000;
            }

            // Cap at 15 seconds, and no less than nothing.
            sleep = (sleep <= 15000) ? sleep : 15000;
            // For example, 20000 becomes 15000 and -5 becomes 0.
            sleep = (sleep >= 0) ? sleep : 0;

            Log.d("ObdeRex", "Sleeping for " + sleep + " ms");
            try
            {
                // An interrupt cuts the wait short and is swallowed, so the thread's interrupt
                // flag is left cleared.
                Thread.sleep(sleep);
            }
            catch(InterruptedException e)
            {
                // Nothing to do, just continue.
            }
        }
        return null;
    }
}

/*
 * Sends a line typed in a channel view through an ordered chain of command handlers. Each handler
 * either consumes the line or rewrites it for the handlers after it. parse runs only the handlers
 * that need no network and reports whether one of them consumed the line. parseAndSend runs the
 * main chain for the same channel and its server. Both chains are static lists built once, so list
 * order is dispatch order, and a line that no handler consumes goes out as an ordinary message to
 * the channel.
 */
package com.obderex.parser.irc;

import android.text.TextUtils;
import android.util.Log;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.ArrayList;

public class MessageParser extends com.obderex.parser.MessageParser
{
    //
    // Properties.
    //

    private static ArrayList sParsersNoNetwork;
    /**
     * Main chain, tried in order, where each rewrite feeds the handlers below it. For example "/o
     * nick" becomes "/op nick", then "/mode #c +o nick", and the last handler strips the slash and
     * sends it raw. For this to work, short forms sit above their long forms, /keyex sits above
     * /key, and the catch-all comes last.
     */
    private static ArrayList sParsers;

    static
    {
        // Construction.
        sParsersNoNetwork = new ArrayList(1);
        // The only handler that runs without a network is /server.
        sParsersNoNetwork.add(new MessageParserServerParser());

        sParsers = new ArrayList(49);
        sParsers.add(new MessageParserJoin());
        sParsers.add(new MessageParserNick());
        sParsers.add(new MessageParserKick());
        sParsers.add(new MessageParserPart());
        sParsers.add(new MessageParserPartWithParam());
        sParsers.add(new MessageParserPrivate());
        sParsers.add(new MessageParserNotice());
        sParsers.add(new MessageParserHop());
        sParsers.add(new MessageParserClear());
        sParsers.add(new MessageParserCtcp());
        sParsers.add(new MessageParserQuote());
        sParsers.add(new MessageParserMsg());
        sParsers.add(new MessageParserMe());
        sParsers.add(new MessageParserPing());
        sParsers.add(new MessageParserMode());
        sParsers.add(new MessageParserUmodeShort());
        sParsers.add(new MessageParserUmode());
        sParsers.add(new MessageParserWhois());
        sParsers.add(new MessageParserQuit());
        sParsers.add(new MessageParserVoiceShort());
        sParsers.add(new MessageParserVoice());
        sParsers.add(new MessageParserVoiceWithParam());
        sParsers.add(new MessageParserHalfopShort());
        sParsers.add(new MessageParserHalfop());
        sParsers.add(new MessageParserHalfopWithParam());
        sParsers.add(new MessageParserOpShort());
        sParsers.add(new MessageParserOp());
        sParsers.add(new MessageParserOpWithParam());
        sParsers.add(new MessageParserDevoiceShort());
        sParsers.add(new MessageParserDevoice());
        sParsers.add(new MessageParserDevoiceWithParam());
        sParsers.add(new MessageParserDehalfopShort());
        sParsers.add(new MessageParserDehalfop());
        sParsers.add(new MessageParserDehalfopWithParam());
        sParsers.add(new MessageParserDeopShort());
        sParsers.add(new MessageParserDeop());
        sParsers.add(new MessageParserDeopWithParam());
        sParsers.add(new MessageParserQueryShort());
        sParsers.add(new MessageParserQuery());
        sParsers.add(new MessageParserQueryWithParam());
        sParsers.add(new MessageParserKb());
        sParsers.add(new MessageParserTopic());
        sParsers.add(new MessageParserKeyExchange());
        sParsers.add(new MessageParserKey());
        sParsers.add(new MessageParserDeleteKey());
        sParsers.add(new MessageParserSleep());
        sParsers.add(new MessageParserIgnore());
        sParsers.add(new MessageParserNowPlaying());
        sParsers.add(new MessageParserDefault());
    }

    //
    // Methods.
    //

    public MessageParser(Channel channel)
    {
        // Mother class.
        super(channel);
    }

    /**
     * Returns true only when a handler consumed the line by returning null or empty text. It
     * returns false for an empty line, for no match, or when the only handler rewrote the line
     * instead of consuming it.
     */
    public boolean parse(String message)
    {
        if(TextUtils.isEmpty(message))
        {
            return false;
        }

        // Parsers that don't need the network.
        for(Object entry : sParsersNoNetwork)
        {
            ParserFunction parser = (ParserFunction) entry;

            if(!parser.isConditionValidated(message))
            {
                continue;
            }

            message = parser.parse(mChannel.getServer(), mChannel, message);

            if(TextUtils.isEmpty(message))
            {
                return true;
            }
        }

        return false;
    }

    public void parseAndSend(String message)
    {
        if(TextUtils.isEmpty(message))
        {
            return;
        }

        // Only the first word is logged, e.g. "/msg" for "/msg nick hi".
        Log.i("ObdeRex", "[MessageParser::parse] Parsing " + message.split(" ", 2)[0]);

        // Network up parsers.
        for(Object entry : sParsers)
        {
            ParserFunction parser = (ParserFunction) entry;

            if(!parser.isConditionValidated(message))
            {
                continue;
            }

            // A rewrite replaces message and is offered only to the handlers further down, so no
            // handler sees its own output.
            message = parser.parse(mChannel.getServer(), mChannel, message);

            if(TextUtils.isEmpty(message))
            {
                return;
            }
        }

        // No line starting with "/" gets here, because the last handler matches all such lines and
        // returns null.
        Log.i("ObdeRex", "[MessageParser::parse] Returning " + message.split(" ", 2)[0]);

        // In a server view, plain text is not sent at all.
        if(!(mChannel instanceof Server))
        {
            mChannel.getServer().sendMessage(new ProtectedName(mChannel.getName()), message);
        }
    }
}

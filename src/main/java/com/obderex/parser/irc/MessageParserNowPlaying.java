package com.obderex.parser.irc;

import android.widget.Toast;

import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.irc.Service;
import com.obderex.parser.MessageParser.ParserFunction;

import java.util.Locale;

/**
 * Posts the current track to the active controller for any line starting with /np; anything after
 * the word is ignored.
 */
class MessageParserNowPlaying implements ParserFunction
{
    public boolean isConditionValidated(String message)
    {
        return(message.toLowerCase(Locale.US).startsWith("/np"));
    }

    public String parse(Server server, Channel channel, String message)
    {
        Service service = server.getService();

        // Get NowPlaying informations.
        if(service.hasNowPlayingInformations())
        {
            // Track, artist and album fill one template, and the result is wrapped in a second
            // template before it is sent.
            String formated = server.getContext().getString(R.string.now_playing_template, service.getNowPlayingTrack(), service.getNowPlayingArtist(), service.getNowPlayingAlbum());
            service.getCurrentController().sendMessage(server.getContext().getString(R.string.notification_now_playing_template, formated));
        }
        else
        {
            // Without track information, a long toast reports the error and nothing is sent.
            Toast.makeText(server.getContext(), R.string.now_playing_error, Toast.LENGTH_LONG).show();
        }

        return null;
    }
}

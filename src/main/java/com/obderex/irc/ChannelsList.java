package com.obderex.irc;

import com.obderex.R;

/**
 * The page of the /list results. It is stored among the channels of its server under the name
 * "ChannelsList" and shown under the title R.string.channels_list.
 */
public class ChannelsList extends Channel {

    public ChannelsList(Server server) {
        super(server, false);
        // setName runs checkForRegistration; since this page is not a channel, it counts as
        // registered without reading the favourites.
        setName("ChannelsList");
    }

    @Override
    public CharSequence getDisplayName() {
        return getContext().getText(R.string.channels_list);
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getText(R.string.channels_list);
    }
}

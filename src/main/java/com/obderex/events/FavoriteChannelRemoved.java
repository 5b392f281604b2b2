/*
 * Mutable event object pairing a server id with one channel's data; the constructor sets both
 * public fields.
 */
package com.obderex.events;

import com.obderex.irc.Channel;

public class FavoriteChannelRemoved {

    public int serverId;
    public Channel.Data channelData;

    public FavoriteChannelRemoved(int serverId, Channel.Data channelData) {
        this.serverId = serverId;
        this.channelData = channelData;
    }
}

/*
 * Mutable event object pairing a server id with one channel's data; the constructor sets both
 * public fields.
 */
package com.obderex.events;

import com.obderex.irc.Channel;

public class FavoriteChannelFiSHKeyChanged {

    public int serverId;
    public Channel.Data channelData;

    public FavoriteChannelFiSHKeyChanged(int serverId, Channel.Data channelData) {
        this.serverId = serverId;
        this.channelData = channelData;
    }
}

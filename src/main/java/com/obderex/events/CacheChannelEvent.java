package com.obderex.events;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;

/**
 * Send this to let the backgroundThread cache the messages from this channel.
 */

public class CacheChannelEvent {
    /**
     * Server id this channel belongs to; the background thread keys its cache by it.
     */
    public int serverId;
    public ProtectedName name;
    public Channel channel;

    public CacheChannelEvent(final int serverId, final ProtectedName name, final Channel channel) {
        this.serverId = serverId;
        this.name = name;
        this.channel = channel;
    }
}

package com.obderex.events;

import com.obderex.irc.ProtectedName;

/**
 * Send this to remove a channel's entire cache from the background thread's memory
 */

public class RemoveChannelFromCacheEvent {
    /**
     * Server id owning the channel; together with name it selects the cache entry.
     */
    public int serverId;
    public ProtectedName name;

    public RemoveChannelFromCacheEvent(int id, ProtectedName name)
    {
        serverId = id;
        this.name = name;
    }
}

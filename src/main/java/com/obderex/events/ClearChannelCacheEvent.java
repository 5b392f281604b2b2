package com.obderex.events;

/**
 * Request the background thread to clear the entire cache from the specified server
 */
public class ClearChannelCacheEvent {
    /**
     * Server id whose whole channel cache is cleared.
     */
    public int serverId;

    public ClearChannelCacheEvent(final int serverId) {
        this.serverId = serverId;
    }
}

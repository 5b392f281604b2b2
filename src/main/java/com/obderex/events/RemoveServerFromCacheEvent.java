package com.obderex.events;

/**
 * Send this to remove the cache from the background thread's memory
 */

public class RemoveServerFromCacheEvent {
    /**
     * Server id whose entire cache is dropped.
     */
    public int serverId;

    public RemoveServerFromCacheEvent(int id) {
        serverId = id;
    }
}

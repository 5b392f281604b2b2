package com.obderex.events;

import com.obderex.irc.Server;

/**
 * Send this to let the backgroundThread cache the messages from this server.
 */
public class CacheServerEvent {
    /**
     * Server id the background thread caches this server's messages under.
     */
    public int serverId;
    public Server server;
    /**
     * Whether the pager should be refreshed after caching.
     */
    public boolean updatePager;

    public CacheServerEvent(final int serverId, final Server server, final boolean updatePager) {
        this.serverId = serverId;
        this.server = server;
        this.updatePager = updatePager;
    }
}

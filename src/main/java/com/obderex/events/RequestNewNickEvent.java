package com.obderex.events;

import com.obderex.irc.Server;

/**
 * Requests choosing a new nick for the given server.
 */

public class RequestNewNickEvent {
    /**
     * Server that needs a new nick chosen.
     */
    public Server server;

    public RequestNewNickEvent(final Server server) {
        this.server = server;
    }
}

package com.obderex.events;

import com.obderex.irc.Channel;

/**
 * Requests changing the current view to the channel controller.
 */

public class ChangeViewEvent {
    /**
     * Channel whose view becomes current.
     */
    public Channel controller;

    public ChangeViewEvent(final Channel controller) {
        this.controller = controller;
    }
}

package com.obderex.events;

/**
 * Notifies that the pagination has been changed.
 */

public class UpdatePagerEvent {
    /**
     * Carries no data; the event itself is the notification.
     */
    public UpdatePagerEvent() {}
}

package com.obderex.events;

/**
 * Send this to notify the title strip that the channel pager data has been changed. If the changes
 * have been made on the first channel, reset is set to true to also update the title. If this
 * object is dispatched from somewhere else, it should be sent with reset set to false to prevent
 * unwanted title updates.
 */
public class UpdateTitleStripEvent {
    /**
     * True only when the first channel changed, so the title is updated too.
     */
    public boolean reset;

    public UpdateTitleStripEvent(boolean reset)
    {
        this.reset = reset;
    }
}

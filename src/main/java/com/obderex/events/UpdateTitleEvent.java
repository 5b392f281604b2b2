package com.obderex.events;

/**
 * Notifies that the title needs to be updated.
 */

public class UpdateTitleEvent {
    /**
     * Carries no data; receiving it means the title should be refreshed.
     */
    public UpdateTitleEvent() {}
}

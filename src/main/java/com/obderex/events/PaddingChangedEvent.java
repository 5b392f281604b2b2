/*
 * Event object that carries a changed padding value in one public int field.
 */
package com.obderex.events;

public class PaddingChangedEvent {
    public int padding;

    public PaddingChangedEvent(int padding)
    {
        this.padding = padding;
    }
}

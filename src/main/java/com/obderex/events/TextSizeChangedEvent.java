/*
 * Event object that carries a changed text size in one public float field.
 */
package com.obderex.events;

public class TextSizeChangedEvent {
    public float textSize;

    public TextSizeChangedEvent(float textSize)
    {
        this.textSize = textSize;
    }
}

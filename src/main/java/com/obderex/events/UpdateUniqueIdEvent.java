/*
 * Empty marker type with no fields; an instance carries nothing but its type.
 */
package com.obderex.events;

public class UpdateUniqueIdEvent {
}

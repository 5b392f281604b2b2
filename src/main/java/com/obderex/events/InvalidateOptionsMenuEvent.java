package com.obderex.events;

/**
 * Indicates that the options menu needs to be updated.
 */
public class InvalidateOptionsMenuEvent { }

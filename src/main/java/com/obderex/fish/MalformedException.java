package com.obderex.fish;

/**
 * Thrown if the byte array or string is malformed and cannot be parsed correctly
 */
public final class MalformedException extends Exception { }

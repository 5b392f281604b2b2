package com.obderex.utils.a;

/**
 * Thrown by a.b when the text to decode isn't base64.
 */
public final class b extends Exception {
}

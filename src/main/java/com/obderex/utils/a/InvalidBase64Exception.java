package com.obderex.utils.a;

/**
 * Thrown by Base64Codec.decode when the text to decode isn't base64.
 */
public final class InvalidBase64Exception extends Exception {
}

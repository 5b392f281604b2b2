package com.obderex.utils.a;

/**
 * Standard base64 (RFC 4648, with padding, on one line), as SASL AUTHENTICATE uses it.
 * dh1080.Base64 can't serve here: it writes no padding and always adds a last character.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /** Encodes the bytes. */
    public static String encode(byte[] bytes) {
        // NO_WRAP keeps the whole output on one line, with no line breaks inside it and none at
        // the end.
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /** Decodes base64 text given as bytes; throws InvalidBase64Exception when it isn't base64. */
    public static byte[] decode(byte[] base64) throws InvalidBase64Exception {
        try {
            // Android's decoder reports bad input with IllegalArgumentException, which is turned
            // into the checked exception here.
            return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new InvalidBase64Exception();
        }
    }
}

package com.obderex.ctcp;

import android.os.SystemClock;

/**
 * CTCP helpers. Timestamps are SystemClock.elapsedRealtime() values: that is what the CTCP and
 * server pings carry as their token, so a reply's token can be subtracted from the current
 * timestamp.
 */
public final class CTCPHelper {

    /** The CTCP delimiter, \001. */
    private static final char DELIMITER = '\u0001';

    private CTCPHelper() {
    }

    /** Wraps a CTCP query or reply (such as "ACTION waves") in the CTCP delimiters. */
    public static String formatCTCP(String message) {
        return DELIMITER + message + DELIMITER;
    }

    /** Milliseconds since boot; never goes backwards, unlike the wall clock. */
    public static long getCurrentTimestamp() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns the milliseconds elapsed since the timestamp a ping carried, or -1 when the token is
     * not a timestamp (such as the "obderex" token of the server ping).
     */
    public static long getPingTime(String token) {
        try {
            return getCurrentTimestamp() - Long.parseLong(token.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

package com.obderex.fish;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Key {

    public static final int MODE_ECB = 0;
    public static final int MODE_CBC = 1;

    /**
     * The secret key object
     */
    private SecretKey mSecretKey;
    /**
     * The string this key represents
     */
    private String mKey;
    /**
     * The mode this key is to be used in.
     */
    private int mMode;

    /**
     * Create a new key object based on a string.
     * If the string is prefixed with either "ecb:" or "cbc:",
     * the mode will be automatically set to the desired mode.
     * Otherwise, the mode is set to ECB.
     * @param key The key this object should be based on
     */
    public Key(final String key) {
        String actualKey;

        // The 4-character prefix is stripped: "cbc:abc" gives mode CBC and key bytes "abc".
        if(key.startsWith("ecb:"))
        {
            mMode = MODE_ECB;
            actualKey = key.substring(4);
        }
        else if(key.startsWith("cbc:"))
        {
            mMode = MODE_CBC;
            actualKey = key.substring(4);
        } else {
            // Without a prefix the whole string is the key and the mode is ECB.
            mMode = MODE_ECB;
            actualKey = key;
        }

        // Keeps the string as given, prefix included.
        mKey = key;

        try {
            // ISO-8859-1 maps each character to one byte, so key length in bytes equals
            // characters.
            mSecretKey = new SecretKeySpec(actualKey.getBytes("ISO-8859-1"), "Blowfish");
        } catch (UnsupportedEncodingException e) {
            // On this failure mSecretKey stays null.
            Log.e("ObdeRex", "[FiSH] Your android device does not support ISO-8859-1 encoding.");
        }
    }

    public String getKey() {
        return mKey;
    }

    public SecretKey getSecretKey() {
        return mSecretKey;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode)
    {
        // Only the mode changes; the key bytes stay as parsed.
        mMode = mode;
    }
}

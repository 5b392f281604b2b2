package com.obderex.fish.impl;

import android.util.Log;

import com.obderex.fish.Base64;
import com.obderex.fish.Key;
import com.obderex.fish.MalformedException;
import com.obderex.fish.Utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * FiSH Blowfish in one mode. The text is encoded with the server's charset and padded with zero
 * bytes to whole 8-byte blocks.
 * <ul>
 * <li>ECB: the blocks are written in FiSH base64 (12 characters for each block).</li>
 * <li>CBC: a random IV comes first, and IV and blocks are written in standard base64 behind a
 * "*".</li>
 * </ul>
 * encrypt gives the text to send, "+OK " included. decrypt takes what follows "+OK " (with or
 * without the "*" of CBC) and gives an empty string when the text can't be decrypted.
 */
public final class BlowfishImpl {

    private static final int BLOCK_SIZE = 8;

    private final int mMode;
    private final Charset mCharset;
    private final Cipher mCipher;
    /**
     * Created only on the first CBC encrypt. ECB never needs it.
     */
    private SecureRandom mRandom;

    private BlowfishImpl(int mode, Charset charset, Cipher cipher) {
        mMode = mode;
        mCharset = charset;
        mCipher = cipher;
    }

    /**
     * Returns the implementation of the mode (Key.MODE_ECB or Key.MODE_CBC), or null when this
     * device has no such Blowfish cipher.
     */
    public static BlowfishImpl getInstance(int mode, Charset charset) {
        Cipher cipher;

        if (mode == Key.MODE_ECB) {
            cipher = Utils.getCipher("Blowfish/ECB/NoPadding");
        } else if (mode == Key.MODE_CBC) {
            cipher = Utils.getCipher("Blowfish/CBC/NoPadding");
        } else {
            return null;
        }

        return cipher == null ? null : new BlowfishImpl(mode, charset, cipher);
    }

    public Cipher getCipher() {
        return mCipher;
    }

    public String encrypt(Key key, String message) {
        // A 13-byte text becomes 16 bytes. Zero bytes at the end of the text itself are dropped
        // again by decrypt.
        byte[] clear = Utils.addPadding(message.getBytes(mCharset), BLOCK_SIZE, (byte) 0);

        try {
            if (mMode == Key.MODE_ECB) {
                // The cipher is set up again on every call, so one instance serves any key. Calls
                // on one instance must not overlap.
                mCipher.init(Cipher.ENCRYPT_MODE, key.getSecretKey());
                return "+OK " + Base64.encode(mCipher.doFinal(clear));
            }

            if (mRandom == null) {
                mRandom = new SecureRandom();
            }
            byte[] iv = new byte[BLOCK_SIZE];
            // A fresh IV for each message, so the same text gives a different result each time.
            mRandom.nextBytes(iv);

            mCipher.init(Cipher.ENCRYPT_MODE, key.getSecretKey(), new IvParameterSpec(iv));
            byte[] encrypted = mCipher.doFinal(clear);

            // The IV comes first, then the blocks. For example, 8 + 16 bytes gives 32 base64
            // characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return "+OK *" + android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e("ObdeRex", "[FiSH] Can't encrypt: " + e);
        } catch (MalformedException e) {
            Log.e("ObdeRex", "[FiSH] Can't encode the encrypted message.");
        }

        // On failure the result is empty, without "+OK ".
        return "";
    }

    public String decrypt(Key key, String message) {
        try {
            byte[] clear;

            if (mMode == Key.MODE_ECB) {
                mCipher.init(Cipher.DECRYPT_MODE, key.getSecretKey());
                clear = mCipher.doFinal(Base64.decode(message));
            } else {
                String text = message.startsWith("*") ? message.substring(1) : message;
                byte[] data = android.util.Base64.decode(text, android.util.Base64.DEFAULT);

                // Data shorter than 8 bytes throws IllegalArgumentException, caught below. A
                // length that isn't whole blocks fails in doFinal.
                mCipher.init(Cipher.DECRYPT_MODE, key.getSecretKey(), new IvParameterSpec(data, 0, BLOCK_SIZE));
                clear = mCipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
            }

            // drops the zero padding
            int length = clear.length;
            // Text made only of zero bytes decrypts to an empty string.
            while (length > 0 && clear[length - 1] == 0) {
                length--;
            }

            return new String(clear, 0, length, mCharset);
        } catch (GeneralSecurityException e) {
            Log.e("ObdeRex", "[FiSH] Can't decrypt: " + e);
        } catch (MalformedException e) {
            Log.e("ObdeRex", "[FiSH] Malformed encrypted message.");
        } catch (IllegalArgumentException e) {
            // not base64, or shorter than an IV
            Log.e("ObdeRex", "[FiSH] Malformed encrypted message: " + e);
        }

        return "";
    }
}

package com.obderex.fish;

import com.obderex.fish.impl.BlowfishImpl;

import java.nio.charset.Charset;
import java.util.HashMap;

import javax.crypto.Cipher;

public class Blowfish {

    private Charset mCharset;
    /**
     * Maps mode to a BlowfishImpl; a null value marks an unsupported mode.
     */
    private HashMap mCiphers;

    public Blowfish(Charset charset) {
        mCharset = charset;
    }

    /**
     * Indicates if the requested mode is supported for this device.
     * @param mode The key mode, 0 for ECB or 1 for CBC
     * @return true if supported, false otherwise.
     */
    public boolean isModeSupported(int mode) {
        // Creates the cipher on first use, so support is only known after this call.
        ensureCipher(mode);
        return mCiphers.get(mode) != null;
    }

    /**
     * Returns the cipher used by this Blowfish instance for the given mode
     * @param mode The desired mode
     * @return The cipher instance, or null if the mode isn't supported
     */
    public Cipher getCipher(int mode)
    {
        ensureCipher(mode);
        BlowfishImpl impl = (BlowfishImpl)mCiphers.get(mode);
        return impl == null ? null : impl.getCipher();
    }

    public String encrypt(Key key, String message) {

        ensureCipher(key.getMode());
        BlowfishImpl impl = (BlowfishImpl)mCiphers.get(key.getMode());
        if(impl == null)
            return null;

        // Calls on one impl are serialized, since a Cipher holds state between init and doFinal.
        synchronized (impl)
        {
            return impl.encrypt(key, message);
        }
    }

    public String decrypt(Key key, String message) {

        ensureCipher(key.getMode());
        BlowfishImpl impl = (BlowfishImpl)mCiphers.get(key.getMode());
        if(impl == null)
            return null;

        synchronized (impl)
        {
            return impl.decrypt(key, message);
        }
    }

    /**
     * Synchronized so two threads cannot create the map or the same mode's impl at once.
     */
    private synchronized void ensureCipher(int mode) {

        if(mCiphers == null)
            mCiphers = new HashMap(2);

        // containsKey is true even for a stored null, so an unsupported mode is never retried.
        if(mCiphers.containsKey(mode))
            return;

        BlowfishImpl impl = BlowfishImpl.getInstance(mode, mCharset);
        // May store null when the device lacks the mode.
        mCiphers.put(mode, impl);
    }
}

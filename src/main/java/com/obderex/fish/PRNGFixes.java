package com.obderex.fish;

import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak SecureRandom of Android 4.3 and older, on which the DH1080 and SASL keys
 * depend: the OpenSSL PRNG of API 16 to 18 was not seeded with enough entropy, and the SHA1PRNG
 * of the platform could start from a predictable state. apply() seeds OpenSSL from /dev/urandom
 * and puts first, before every other provider, a SHA1PRNG that reads /dev/urandom. From API 19
 * the platform does it right and apply() has nothing to do.
 */
public final class PRNGFixes {

    private static final int JELLY_BEAN = 16;
    private static final int JELLY_BEAN_MR2 = 18;

    private PRNGFixes() {
    }

    /**
     * Must run before the first SecureRandom is made. Throws a SecurityException when OpenSSL
     * can't be seeded, rather than letting keys come from a weak generator.
     */
    public static void apply() {
        // API 19 and above: nothing is changed.
        if (Build.VERSION.SDK_INT > JELLY_BEAN_MR2) {
            return;
        }

        seedOpenSSL();
        installURandomProvider();
    }

    /** Mixes device data, then 1024 bytes of /dev/urandom, into the OpenSSL PRNG (API 16 to 18). */
    private static void seedOpenSSL() {
        // Below API 16 only the provider is installed.
        if (Build.VERSION.SDK_INT < JELLY_BEAN) {
            return;
        }

        try {
            // The class is reached by reflection. Any missing class or method ends in the
            // SecurityException below.
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) deviceSeed());
            int read = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, "/dev/urandom", 1024L);
            // RAND_load_file gives the number of bytes it mixed in. Fewer than 1024 means OpenSSL
            // was not fully seeded.
            if (read != 1024) {
                throw new IOException("only " + read + " bytes read from /dev/urandom");
            }
        } catch (Exception e) {
            throw new SecurityException("Can't seed the OpenSSL PRNG", e);
        }
    }

    /** Makes the provider below the first one asked for SecureRandom.SHA1PRNG, unless it already is. */
    private static void installURandomProvider() {
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // Calling apply() twice does not insert a second provider. Position 1 is asked before
        // every other provider.
        if (providers == null || providers.length == 0 || !(providers[0] instanceof URandomProvider)) {
            Security.insertProviderAt(new URandomProvider(), 1);
        }
    }

    /** Data that differs between devices and runs; it only adds to what /dev/urandom gives. */
    private static byte[] deviceSeed() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeLong(System.currentTimeMillis());
        out.writeLong(System.nanoTime());
        out.writeInt(Process.myPid());
        out.writeInt(Process.myUid());
        out.writeUTF(Build.FINGERPRINT + "/" + Build.SERIAL);
        out.close();
        return buffer.toByteArray();
    }

    private static final class URandomProvider extends Provider {

        URandomProvider() {
            super("ObdeRexURandom", 1.0, "SHA1PRNG reading /dev/urandom");
            put("SecureRandom.SHA1PRNG", URandomSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Every byte comes from /dev/urandom. A seed given to it is written to /dev/urandom, where it
     * can only add to the kernel's pool. Public with a public constructor, as the Provider
     * creates it by reflection.
     */
    public static final class URandomSecureRandom extends SecureRandomSpi {

        private static final File URANDOM = new File("/dev/urandom");
        /**
         * One lock and one pair of streams serve every instance. The streams are opened on first
         * use and then kept open.
         */
        private static final Object sLock = new Object();
        private static DataInputStream sInput;
        private static OutputStream sOutput;

        public URandomSecureRandom() {
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            try {
                synchronized (sLock) {
                    if (sOutput == null) {
                        sOutput = new FileOutputStream(URANDOM);
                    }
                    sOutput.write(seed);
                    sOutput.flush();
                }
            } catch (IOException e) {
                // The seed only adds to the pool: losing it weakens nothing.
                Log.w("ObdeRex", "Can't write the seed to /dev/urandom: " + e);
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (sLock) {
                    if (sInput == null) {
                        sInput = new DataInputStream(new FileInputStream(URANDOM));
                    }
                    // readFully fills the whole array or throws. An early end of the stream
                    // becomes the SecurityException below.
                    sInput.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Can't read /dev/urandom", e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            // numBytes of 0 gives an empty array.
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}

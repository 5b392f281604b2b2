package com.obderex.fish;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class Utils {

    /**
     * Retrieves the correct cipher object for the supplied parameter
     * @return Either a valid cipher object for the given algorithm, or null if the Android device doesn't support it
     */
    public static Cipher getCipher(final String algo) {
        try {
            return Cipher.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            Log.e("ObdeRex", "[FiSH] Your Android device does not support \"" + algo + "\" cipher: " + e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e("ObdeRex", "[FiSH] NoPadding algorithm isn't supported by your Android device. " + e.getMessage());
        }

        // Callers must handle null when the algorithm or padding is unavailable.
        return null;
    }

    /**
     * This is a hack, used to get the bytearray from a BigInteger object. Will also cut
     * the leading sign byte of the array if the bitLength exactly matches a multiple of 8.
     * @param bigint The value to convert
     * @return The bytes of the value without a leading sign byte
     */
    public static byte[] toByte(final BigInteger bigint) {
        final byte[] finalKey;
        final byte[] tmp = bigint.toByteArray();

        // A positive value whose bit length is a multiple of 8 gets an extra leading zero byte; a
        // 256-bit value gives 33 bytes, trimmed to 32.
        if(bigint.bitLength() % 8 == 0)
        {
            finalKey = new byte[bigint.bitLength() / 8];
            System.arraycopy(tmp, 1, finalKey, 0, finalKey.length);
        } else {
            finalKey = tmp;
        }

        return finalKey;
    }

    /**
     * Parses the server keys and returns them as a list.
     * @param b The buffer containing the encoded server keys (as received by the socket)
     * @return The list of parsed keys
     */
    public static List parseServerKeys(final byte[] b) {
        final ArrayList list = new ArrayList(3);
        final ByteBuffer buff = ByteBuffer.wrap(b);

        buff.order(ByteOrder.BIG_ENDIAN);

        // Each key is a 2-byte big-endian length followed by that many bytes.
        while(buff.hasRemaining()) {
            Short leng = buff.getShort();
            byte[] buffer = new byte[leng];
            buff.get(buffer, 0, leng);
            // Signum 1 reads the bytes as an unsigned magnitude, so a set high bit never gives a
            // negative key.
            list.add(new BigInteger(1, buffer));
        }

        return list;
    }

    /**
     * Adds padding to a byte array so that its size is a multiple of @code blockSize
     * Does nothing if padding isn't needed, returns the unpadded array
     * @param decodedBytes The array which size must be a multiple of blockSize
     * @param blockSize The blocksize of the encryption algorithm
     * @param pad The byte used for padding. Usually 0x00
     * @return The array with added padding
     */
    public static byte[] addPadding(final byte[] decodedBytes, final int blockSize, final byte pad)
    {
        if(decodedBytes.length % blockSize != 0)
        {
            // Rounds up to the next block: 13 bytes with blockSize 8 gives 13 + 8 - 5 = 16.
            int newSize = decodedBytes.length + blockSize - (decodedBytes.length % blockSize);
            assert(newSize % blockSize == 0);
            ByteBuffer buff = ByteBuffer.allocate(newSize);
            buff.put(decodedBytes);

            // Fills the tail with pad up to the new size.
            while(buff.position() != buff.capacity())
                buff.put(pad);

            return buff.array();
        }

        // The same array is returned, not a copy, when already aligned.
        return decodedBytes;
    }

    public static byte[] prepareFinalBuffer(final String username, final byte[] key, final byte[] encryptedPassword) throws UnsupportedEncodingException {
        // The 3 extra bytes are the 2-byte key length and the zero terminator after the username.
        // With a 4-char username, 16-byte key and 8-byte password that is 31 bytes.
        final ByteBuffer buff = ByteBuffer.allocate(username.length() + key.length + 3 + encryptedPassword.length);
        buff.order(ByteOrder.BIG_ENDIAN);
        // Layout: key length, key, username, a zero byte, then the encrypted password.
        buff.putShort((short) key.length).put(key).put(username.getBytes("ISO-8859-1")).put((byte)0).put(encryptedPassword);
        return buff.array();
    }
}

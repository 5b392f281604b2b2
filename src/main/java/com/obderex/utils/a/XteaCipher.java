package com.obderex.utils.a;

import java.io.UnsupportedEncodingException;

/**
 * Decryption routine of a TEA-style block cipher using a 128-bit key.
 */
public final class XteaCipher
{
    /**
     * Sixteen bytes, the minimum the constructor accepts.
     */
    static final byte[] KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static final byte[] DATA = { 0, 0, 0, -40, -119, -83, -18, -74, -34, 66, -12, -57, 66, 40, 17, 114, 110, -101, -76, -50, -24, -79, -50, -43, -108, 2, 46, 106, -104, 20, 85, -58, 53, 3, -6, 57, -74, 44, -63, 113, -66, 13, 97, 67, -124, 29, 69, 112, 79, 91, -13, -23, 104, 47, 86, -75, -72, 42, 106, -79, -103, 17, 122, 24, 122, -23, -47, 49, 118, -25, 96, -126, -104, -68, -6, 57, 23, -49, -105, 67, 123, -121, 50, 95, -40, 72, 71, -3, -34, -74, 102, -127, 66, -13, -76, -86, 81, 36, -66, 28, 0, 120, -41, 17, 50, 13, 66, 86, -63, -38, 68, -11, 15, -84, -73, -101, -89, 26, -95, 103, -123, -1, -110, -109, 50, -93, 7, -89, 113, 77, 122, -53, 29, 71, -101, 36, -24, 59, 115, 15, 26, -106, 33, -22, -74, 49, 46, 119, -103, -88, -92, -74, 57, -25, 46, -53, 114, 101, -122, 10, 125, 95, 7, -126, -54, 115, 98, -99, 102, -24, 16, -42, 107, 117, -35, -37, 107, 74, 106, -69, -127, -54, 123, 83, -20, -54, 11, -8, -51, 76, -123, 99, 82, 16, 108, 68, 105, -5, -19, 79, -78, 118, 83, 12, -95, -69, -6, -109, -58, -82, 86, -23, 114, 48, -56, -12, 63, 90, 70, 20 };

    private int[] key = new int[4];

    public XteaCipher(final byte[] k)
    {
        if (k == null)
        {
            throw new RuntimeException("Invalid key: Key was null");
        }
        else if (k.length < 16)
        {
            throw new RuntimeException("Invalid key: Length was less than 16 bytes");
        }
        // Each group of four key bytes is packed little-endian, unlike the big-endian data words.
        // For example, bytes 1,0,0,0 give key word 1.
        int offset = 0;
        for (int i = 0; i < 4; i++)
        {
            this.key[i] = (k[offset++] & 0xff) | ((k[offset++] & 0xff) << 8) |
                ((k[offset++] & 0xff) << 16) | ((k[offset++] & 0xff) << 24);
        }
    }

    /**
     * Decrypts the data in {@code cipher}.  All bytes are expected to be
     * in network byte order, i.e. big-endian.  The first integer
     * ({@code v[0]}) is not enciphered and holds the length of the plain
     * text in bytes; the number of integers (bytes / 4) must be odd.
     */
    public byte[] decrypt(final byte[] cipher)
    {
        // The asserts only run when assertions are enabled. Otherwise a bad length leaves trailing
        // bytes out of v or fails later with an index error.
        assert cipher.length % 4 == 0;
        assert (cipher.length / 4) % 2 == 1;

        
        final int[] v = new int[cipher.length / 4];
        toInts(cipher, v, 0);
        decipher(v);
        // The plain text length is read from the unenciphered first word. toBytes checks it only
        // by assert, so a too-large or negative v[0] throws at runtime.
        return toBytes(v, 1, v[0]);
    }

    /**
     * Actual decipher process.
     */
    void decipher(final int[] v)
    {
        // Word 0 is skipped and the rest are taken in pairs, so an even count would read past the
        // end.
        assert v.length % 2 == 1;

        final int DELTA = 0x9e3779b9;

        for (int i = 1; i < v.length; i += 2)
        {
            final int rounds = 32;
            int v0 = v[i];
            int v1 = v[i + 1];
            // DELTA * 32 wraps in 32-bit int arithmetic. The rounds then walk sum back down by
            // DELTA, undoing the encipher steps in reverse order.
            int sum = DELTA * rounds;

            for (int j = 0; j < rounds; j++)
            {
                // v1 must be undone before v0, because the forward rounds update v0 first.
                v1 = v1 - (((((v0 << 4) + this.key[2]) ^ v0) + (
                    (v0 >>> 5) ^ sum)) + this.key[3]);
                v0 = v0 - (((((v1 << 4) + this.key[0]) ^ v1) + ((v1 >>> 5) ^
                    sum)) + this.key[1]);
                sum -= DELTA;
            }
            v[i] = v0;
            v[i + 1] = v1;
        }
    }

    /**
     * This method converts bytes to integers.  Every 4 bytes in the source
     * array will be treated as a single integer, and the results will be
     * stored in the target array.
     */
    void toInts(final byte[] source, final int[] target, int targetIndex)
    {
        assert source.length / 4 + targetIndex <= target.length;

        // Bytes are packed big-endian: the first byte of each group of four lands in bits 24 to
        // 31.
        int shift = 24;
        target[targetIndex] = 0;
        for (int i = 0; i < source.length; i++)
        {
            target[targetIndex] |= (source[i] & 0xff) << shift;
            if (shift == 0)
            {
                // The guard stops a zeroing write one slot past the end after the last full word.
                // Trailing bytes beyond a multiple of four are still ORed into the final word.
                if (++targetIndex < target.length)
                {
                    shift = 24;
                    target[targetIndex] = 0;
                }
            }
            else
            {
                shift -= 8;
            }
        }
    }

    /**
     * This method converts the target in the source array to a byte array.
     */
    byte[] toBytes(final int[] source, final int startIndex, final int intendedSize)
    {
        // Bytes come out big-endian, and the last word is cut short when intendedSize is not a
        // multiple of 4.
        assert intendedSize <= (source.length - startIndex) * 4;

        final byte[] target = new byte[intendedSize];
        int index = startIndex;
        int n = 0;
        for (int i = 0; i < target.length; i++)
        {
            target[i] = (byte)((source[index] >> (24 - (n * 8))) & 0xff);
            if (++n == 4)
            {
                index++;
                n = 0;
            }
        }
        return target;
    }

    public static String decodeString()
    {
        final XteaCipher xteaCipher = new XteaCipher(KEY);
        String tmp = null;
        try
        {
            tmp = new String(xteaCipher.decrypt(DATA), "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            // This fallback decodes with the platform default charset, so the result can differ
            // from the US-ASCII path.
            tmp = new String(xteaCipher.decrypt(DATA));
        }
        return tmp;
    }
}

package com.obderex.fish;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FiSH flavoured Base64 implementation based on a custom alphabet string
 */
public final class Base64 {

    /**
     * Decodes the given base64 encoded string into a byte array.
     * @param string The base64 string without any padding. Length must be multiple of 12
     * @return The byte representition of this string
     * @throws MalformedException thrown if the string cannot be parsed correctly
     */
    public static byte[] decode(final String string) throws MalformedException {

        // Every 12 characters decode to 8 bytes, so other lengths cannot form whole blocks.
        if(string.length() % 12 != 0)
            throw new MalformedException();

        // 12 characters give 8 bytes: 12 * 2 / 3 = 8.
        ByteBuffer buff = ByteBuffer.allocate(string.length() * 2 / 3);
        buff.order(ByteOrder.BIG_ENDIAN);

        int i = 0;

        // Rejects foreign characters up front, so indexOf below never returns -1 for valid input.
        for (int k = 0; k < string.length(); k++)
            if ("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(string.charAt(k)) < 0)
                throw new MalformedException();

        try {
            while (buff.hasRemaining()) {

                long tmp = 0;
                // Six characters, lowest 6 bits first, build one 32-bit word (6 * 6 = 36 bits,
                // masked to 32).
                for (int j = 0; j < 6; j++)
                    tmp |= (long) ("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(string.charAt(j + i)) << 6 * j) & 0xFFFFFFFFL;

                i += 6;

                long tmp2 = 0;
                for (int j = 0; j < 6; j++)
                    tmp2 |= (long) ("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(string.charAt(j + i)) << 6 * j) & 0xFFFFFFFFL;

                // The second group of six characters is written first; encode mirrors this order.
                buff.putInt((int) tmp2);
                buff.putInt((int) tmp);

                i += 6;
            }
        } catch (Exception e) {
            // Any buffer or index failure is reported as MalformedException.
            throw new MalformedException();
        }

        return buff.array();
    }

    /**
     * Encodes a byte array into a base64 string without padding.
     * @param bytes the bytes to encode. Length must be a multiple of 8
     * @return The base64 encoded string (without padding)
     * @throws MalformedException Thrown if the byte array is invalid
     */
    public static String encode(final byte[] bytes) throws MalformedException {
        StringBuilder str = new StringBuilder();

        ByteBuffer buff = ByteBuffer.wrap(bytes);
        buff.order(ByteOrder.BIG_ENDIAN);

        try {
            while (buff.hasRemaining()) {
                // Each 8-byte block is read as two big-endian ints, both kept unsigned.
                long tmp2 = buff.getInt() & 0xFFFFFFFFL;
                long tmp = buff.getInt() & 0xFFFFFFFFL;

                // The second int is emitted first, 6 characters with the lowest 6 bits first,
                // giving 12 characters per 8 bytes.
                for (int j = 0; j < 6; j++) {
                    str.append("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt((int) (tmp & 0x3F)));
                    tmp >>>= 6;
                }

                for (int j = 0; j < 6; j++) {
                    str.append("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt((int) (tmp2 & 0x3F)));
                    tmp2 >>>= 6;
                }
            }
        } catch (Exception e) {
            // A length that is not a multiple of 8 underflows on getInt and ends here.
            throw new MalformedException();
        }

        return str.toString();
    }
}

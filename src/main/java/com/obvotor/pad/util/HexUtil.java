package com.obvotor.pad.util;

/**
 * Byte helpers for the pad protocols.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex pairs, e.g. {0x20, 0x0b} gives "200B". */
    public static String toHex(byte[] data) {
        return toHexWithSeparator(data, "");
    }

    /** Upper-case hex pairs with the separator between them, e.g. "20-05-06". */
    public static String toHexWithSeparator(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] ret = new byte[first.length + second.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }

    /** 0..255. */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** A signed stick byte (-128..127, 0 at rest) as 0..255 with 128 at rest. */
    public static int shiftSignedByte(byte b) {
        return b + 128;
    }
}

package com.miratix.utils;

/**
 * Byte arrays as hex text, used for NFC tag ids.
 */
public class ByteArrayTohexHepler {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte, in array order, without separators, e.g. {0x04, (byte)
     * 0xA1} gives "04A1".
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}

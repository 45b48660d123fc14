package com.elvotro.nfc.util;

public class FMUtil {

    /**
     * The tag key for PrintCipher, derived from the tag's bytes: 10 bytes, of which the first 6 make
     * the 48-bit long key and the last 4 the 32-bit short key. Any input, the empty one too, gives a key.
     */
    public static byte[] generateKey(byte[] src) {
        byte[] key = new byte[10];
        for (int i = 0; i < key.length; i++) {
            int value = 0x5A + i * 0x1D;
            for (int j = 0; j < src.length; j++) {
                value = value * 31 + (src[j] & 0xFF) + ((i + j) % key.length);
            }
            key[i] = (byte) (value ^ (value >>> 8) ^ (value >>> 16));
        }
        return key;
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] hexToByte(String hex) {
        return hexStringToBytes(hex);
    }

    /**
     * Hex text of the bytes in upper case, as the tag's answers are compared ("AAAA").
     */
    public static String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] reverseByte(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    public static byte[] subByteArray(byte[] bytes, int start, int length) {
        byte[] sub = new byte[length];
        System.arraycopy(bytes, start, sub, 0, length);
        return sub;
    }

    /**
     * The lowest length bytes of value, the least significant first when littleEndian.
     */
    public static byte[] longToBytes(long value, boolean littleEndian, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            byte b = (byte) (value >>> (8 * i));
            bytes[littleEndian ? i : length - 1 - i] = b;
        }
        return bytes;
    }
}

package com.elvotro.nfc;

import com.elvotro.nfc.util.FMUtil;

import java.util.Arrays;

public class NfcUtils {

    /**
     * Hex text of the bytes, two upper-case digits each; "" for none.
     */
    public static String bytesToHexString(byte[] bytes) {
        return FMUtil.byteToHex(bytes);
    }

    /**
     * The bytes without the zero padding at their end.
     */
    public static byte[] trim(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(bytes, end);
    }
}

/*
 * Unit tests of PrintCipher and FMUtil. A seeded Random gives repeatable 48-bit states and keys
 * for an encrypt/decrypt round trip. Fixed values are compared with what main prints. FMUtil's key
 * length and byte helpers are also checked.
 */
package com.elvotro.nfc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class PrintCipherTest {
    /**
     * Has the low 48 bits set, so masking a random long with it gives a value from 0 to 2^48 − 1.
     */
    private static final long MASK48 = (1L << 48) - 1;

    @Test
    public void decryptUndoesEncrypt() {
        Random random = new Random(7);
        for (int i = 0; i < 8; i++) {
            long state = random.nextLong() & MASK48;
            long longKey = random.nextLong() & MASK48;
            long shortKey = random.nextLong() & 0xFFFFFFFFL;
            long cipher = PrintCipher.encrypt(state, longKey, shortKey);
            assertEquals(cipher, cipher & MASK48);
            assertEquals(state, PrintCipher.decrypt(cipher, longKey, shortKey));
        }
    }

    @Test
    public void mainPrintsItsSampleValues() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a capturing stream and restored in finally, so a main that
        // throws does not leave later output going into the buffer.
        System.setOut(new PrintStream(captured, true));
        try {
            PrintCipher.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = captured.toString().trim().split("\\R");
        assertEquals("84131787948891", lines[1]);
        assertEquals("137904240391284", lines[2]);
        assertEquals("0", lines[3]);
    }

    @Test
    public void fmUtilKeyAndByteRules() {
        assertEquals(10, FMUtil.generateKey(new byte[0]).length);
        byte[] uid = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        assertEquals(10, FMUtil.generateKey(uid).length);
        assertArrayEquals(FMUtil.generateKey(uid.clone()), FMUtil.generateKey(uid));
        // longToBytes keeps the low count bytes of the value, so 0xAA010203 with 3 gives 01 02 03.
        // Passing true reverses them to 03 02 01.
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03}, FMUtil.longToBytes(0xAA010203L, false, 3));
        assertArrayEquals(new byte[] {0x03, 0x02, 0x01}, FMUtil.longToBytes(0xAA010203L, true, 3));
        assertEquals("0AFF7F", FMUtil.byteToHex(new byte[] {0x0A, (byte) 0xFF, 0x7F}));
    }
}

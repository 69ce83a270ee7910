/*
 * Checks Program's static helpers: four 6-bit samples packed into three bytes and unpacked by the
 * restore methods, then the checksum, unsigned byte conversion and mobile number checks.
 */
package com.valrovan.damingecg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The byte rules BluetoothLeService rests on: 6-bit samples restored from the patch's packing, and the checks. */
public class ProgramTest {

    @Test
    public void restorersUnpackFourSamplesFromThreeBytes() {
        // 63 sets all 6 bits and 0 sets none, so a bit leaking across a boundary would show up.
        int[] s = {63, 0, 42, 21};
        // Packs high bits first: a holds s0 and the top 2 bits of s1, b holds s1's low 4 and s2's
        // top 4, and c holds s2's low 2 and all of s3.
        byte a = (byte) (s[0] << 2 | s[1] >> 4);
        byte b = (byte) ((s[1] & 0x0F) << 4 | s[2] >> 2);
        byte c = (byte) ((s[2] & 0x03) << 6 | s[3]);
        assertEquals(s[0], Program.restore0x80(a));
        assertEquals(s[1], Program.restore0x03(a, b));
        assertEquals(s[2], Program.restore0x08(b, c));
        assertEquals(s[3], Program.restore0x3F(c));
    }

    @Test
    public void checksAndUnsignedBytes() {
        // 0xFF + 0x06 = 0x105, whose low byte 0x05 is the last byte given.
        assertEquals((byte) 0x05, Program.getCheckSum(new byte[]{(byte) 0xFF, 0x06, 0x05}));
        // High byte first, 0x80 * 256 + 0xFF, with neither byte sign-extended.
        assertEquals(0x80FF, Program.bytesToInt((byte) 0x80, (byte) 0xFF));
        // As a signed byte, 0x80 is -128; the expected 128 shows it is read unsigned.
        assertEquals(128, Program.byteToInt((byte) 0x80));
        assertTrue(Program.checkMobile("13912345678"));
        assertTrue(Program.checkMobile("17612345678"));
        // Ten digits fail, while both passing numbers have 11 digits, starting 139 and 176.
        assertFalse(Program.checkMobile("1391234567"));
        assertTrue(Program.isEmpty(""));
    }
}

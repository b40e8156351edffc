/*
 * Checks that HexUtil.shiftSignedByte maps a signed byte onto 0..255 centred on 128, and that
 * toUnsigned reads a byte as 0..255.
 */
package com.obvotor.pad.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HexUtilTest {

    @Test
    public void signedStickBytesCentreOn128() {
        assertEquals(128, HexUtil.shiftSignedByte((byte) 0));
        assertEquals(255, HexUtil.shiftSignedByte((byte) 0x7F));
        // 0x80 is -128 as a signed byte, so adding 128 gives 0; 0xFF is -1, giving 127.
        assertEquals(0, HexUtil.shiftSignedByte((byte) 0x80));
        assertEquals(127, HexUtil.shiftSignedByte((byte) 0xFF));
        assertEquals(200, HexUtil.toUnsigned((byte) 200));
    }
}

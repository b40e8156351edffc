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
        assertEquals(0, HexUtil.shiftSignedByte((byte) 0x80));
        assertEquals(127, HexUtil.shiftSignedByte((byte) 0xFF));
        assertEquals(200, HexUtil.toUnsigned((byte) 200));
    }

    @Test
    public void hexPairsWithSeparatorLetTheHeaderBeCutOff() {
        byte[] reply = {32, 5, 6, (byte) 0xAB, 0x0C};
        assertEquals("20-05-06-AB-0C", HexUtil.toHexWithSeparator(reply, "-"));
        assertEquals("AB-0C", HexUtil.toHexWithSeparator(reply, "-").substring(9));
        assertEquals("200506AB0C", HexUtil.toHex(HexUtil.concat(new byte[]{32, 5}, new byte[]{6, (byte) 0xAB, 0x0C})));
    }
}

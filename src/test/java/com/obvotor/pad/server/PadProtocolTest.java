/*
 * Tests the pad service's static checks and parsers without starting the service. It covers when
 * Device_Usb and Device_UsbXbox360 accept a device by vendor, product and interface layout, and
 * which interface DeviceManager claims. It also checks that short reports are refused by
 * BleStateMessage and Xbox360Protocol.InputReport, and how parsed sticks and triggers become
 * PadKeyEvent and PadMotionEvent values after emitChanges.
 */
package com.obvotor.pad.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.galrodex.example.FakeUsbPad;
import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The checks and parsers that pad input and commands rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbPad.Manager.class)
public class PadProtocolTest {

    @Test
    public void obvotorPadIsFoundOnInterfaceThreeOrFallsBackToTwo() {
        // Attaching and connecting use the fake's shared static state, so it is cleared first.
        FakeUsbPad.reset();
        FakeUsbPad threeInterfaces = new FakeUsbPad(0x1915, 0x003b, 3, 2);
        assertTrue(Device_Usb.isValidUsbDevice(threeInterfaces.device));
        assertTrue(Device_Usb.isValidUsbDevice(new FakeUsbPad(0x1915, 0x003b, 4, 2).device));
        assertTrue(Device_Usb.isValidUsbDevice(new FakeUsbPad(0x2015, 0x0102, 4, 3).device));
        // The same ids with other constructor numbers are refused, so the check depends on
        // interface layout as well as ids.
        assertFalse(Device_Usb.isValidUsbDevice(new FakeUsbPad(0x1915, 0x003b, 4, 1).device));
        // Xbox 360 ids alone are not enough either.
        assertFalse(Device_UsbXbox360.isValidDevice(new FakeUsbPad(0x045e, 0x028E, 3, 0).device));

        threeInterfaces.attach(true);
        DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        // On the three-interface pad, connect claims interface 2.
        assertTrue(manager.connect(threeInterfaces.device));
        assertEquals(2, threeInterfaces.claimedInterface());
        // DeviceManager is a shared instance, so the test disconnects to leave it unconnected for
        // others.
        manager.disConnect();
    }

    @Test
    public void reportsShorterThanTheParserNeedsAreRefused() {
        // The second byte and the length change together: 13 bytes are refused and 14 accepted.
        assertFalse(new PadMessages.BleStateMessage().parse(FakeUsbPad.bytes(32, 13, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0)));
        assertTrue(new PadMessages.BleStateMessage().parse(FakeUsbPad.bytes(32, 14, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        // A 13-byte Xbox report is refused as well.
        assertFalse(new Xbox360Protocol.InputReport().parse(FakeUsbPad.bytes(0, 13, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
    }

    @Test
    public void sticksAndTriggersScale() {
        PadMessages.BleStateMessage ble = new PadMessages.BleStateMessage();
        ble.parse(FakeUsbPad.obvotorState(0, 0, 255, 0, 0xC0, 0x40, 0, 255));
        // emitChanges builds the key and motion events from the parsed report; null is passed for
        // its argument here.
        ble.emitChanges(null);
        PadKeyEvent trigger = ble.getKeyEvents().get(0);
        assertEquals(KeyEvent.KEYCODE_BUTTON_L2, trigger.getKeyCode());
        // L2 at full travel gives pressure 1 and action -1, and it is the only key event.
        assertEquals(-1, trigger.getAction());
        assertEquals(1f, trigger.getPressure(), 0f);
        assertEquals(1, ble.getKeyEvents().size());
        PadMotionEvent left = ble.getMotionEvents().get(0);
        PadMotionEvent right = ble.getMotionEvents().get(1);
        // The left stick reports axis 200 and the right stick comes second; the right stick sits
        // at -1 on both axes.
        assertEquals(200, left.getAxis());
        assertEquals(64f / 127, left.getX(), 1e-6);
        assertEquals(0.5f, left.getY(), 1e-6);
        assertEquals(-1f, right.getX(), 0f);
        assertEquals(-1f, right.getY(), 0f);

        Xbox360Protocol.InputReport xbox = new Xbox360Protocol.InputReport();
        xbox.parse(FakeUsbPad.xboxState(0, 0, 0, 51, 0x40, 0x80, 0x7F, 0));
        xbox.emitChanges(null);
        assertEquals(KeyEvent.KEYCODE_BUTTON_R2, xbox.getKeyEvents().get(0).getKeyCode());
        // 0.2 is 51/255, the trigger byte scaled to 0..1.
        assertEquals(0.2f, xbox.getKeyEvents().get(0).getPressure(), 1e-6);
        PadMotionEvent xleft = xbox.getMotionEvents().get(0);
        PadMotionEvent xright = xbox.getMotionEvents().get(1);
        // The Xbox left stick reports its axis as KEYCODE_BUTTON_13, unlike the 200 used for the
        // first pad.
        assertEquals(KeyEvent.KEYCODE_BUTTON_13, xleft.getAxis());
        assertEquals(64f / 127, xleft.getX(), 1e-6);
        assertEquals(-1f, xleft.getY(), 0f);
        assertEquals(1f, xright.getX(), 0f);
        assertEquals(0f, xright.getY(), 0f);
    }
}

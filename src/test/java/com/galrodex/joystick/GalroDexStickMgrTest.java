/*
 * Robolectric tests that plug a fake USB pad into the stick manager and check the state the game
 * reads. setUp resets and starts the fake pad service, initialises the manager for the GamePad
 * object and registers its listener; tearDown undoes the last two. Connecting and disconnecting
 * are seen as OnJoyStickStateEvent messages to UnityPlayer, with 1 after attach and 0 after
 * detach.
 */
package com.galrodex.joystick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.galrodex.example.FakeUsbPad;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A USB pad plugged in drives the state the game reads (the flow as the program joins it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbPad.Manager.class)
public class GalroDexStickMgrTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GalroDexStickMgr stick;

    @Before
    public void setUp() {
        FakeUsbPad.reset();
        FakeUsbPad.startService();
        stick = GalroDexStickMgr.getInstance();
        stick.init(app, "GamePad");
        stick.registerListener();
    }

    @After
    public void tearDown() {
        stick.unregisterListener();
        FakeUsbPad.stopService();
    }

    /**
     * Counts the recorded GamePad OnJoyStickStateEvent messages with the given argument. It locks
     * the list while iterating because entries can be added from another thread.
     */
    static int stateEvents(String action) {
        int n = 0;
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals("GamePad") && m[1].equals("OnJoyStickStateEvent") && m[2].equals(action)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void obvotorPadDrivesButtonsTriggerStickAndState() throws Exception {
        FakeUsbPad pad = FakeUsbPad.obvotor();
        pad.attach(true);
        // The obvotor pad connects asynchronously, so the test waits for the connect event before
        // it checks that interface 3 was claimed and that 32, 3, 6 was the first write.
        FakeUsbPad.await(() -> stateEvents("1") == 1);
        assertEquals(3, pad.claimedInterface());
        assertArrayEquals(FakeUsbPad.bytes(32, 3, 6), pad.written.get(0));
        assertEquals(1, stick.getConnectJoyStickNum());

        pad.report(FakeUsbPad.obvotorState(0, 0x04, 128, 0, 255, 128, 128, 128));
        // getButtonDown is true once per press and false after that, while getButton keeps
        // reporting the held state; getButtonUp below behaves the same way after release.
        assertTrue(stick.getButtonDown("BTN_A"));
        assertFalse(stick.getButtonDown("BTN_A"));
        assertTrue(stick.getButton("BTN_A"));
        assertFalse(stick.getButton("BTN_B"));
        assertEquals(1.0f, stick.getAxis("GamePad Horizontal"), 0f);
        assertEquals(0f, stick.getAxis("GamePad Vertical"), 0f);
        assertEquals(0.5f, stick.getAxis("BTN_L2"), 0.01f);

        pad.report(FakeUsbPad.obvotorState(0, 0, 128, 0, 255, 128, 128, 128));
        assertFalse(stick.getButton("BTN_A"));
        assertTrue(stick.getButtonUp("BTN_A"));
        assertFalse(stick.getButtonUp("BTN_A"));

        // A report starting 32, 11, 6 is saved as dash-separated upper-case hex under key 6421.59.
        // The fourth pair, 00, shows that more bytes are stored than the three sent.
        pad.report(FakeUsbPad.bytes(32, 11, 6, 0x12, 0x34, 0xAB));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("6421.59", "").startsWith("12-34-AB-00"));

        pad.detach();
        assertEquals(1, stateEvents("0"));
        assertEquals(0, stick.getConnectJoyStickNum());
    }

    @Test
    public void xbox360PadDrivesTheSameStateAndGetsItsLed() throws Exception {
        FakeUsbPad pad = FakeUsbPad.xbox360();
        pad.attach(true);
        // Unlike the obvotor pad, the Xbox 360 connect event is already recorded right after
        // attach, with no wait.
        assertEquals(1, stateEvents("1"));
        assertArrayEquals(FakeUsbPad.bytes(1, 3, 2), pad.written.get(0));

        pad.report(FakeUsbPad.xboxState(0, 0x10, 255, 128, 0x7F, 0, 0x80, 0));
        assertTrue(stick.getButtonDown("BTN_A"));
        assertTrue(stick.getButton("BTN_A"));
        assertEquals(1.0f, stick.getAxis("GamePad Horizontal"), 0f);
        assertEquals(-1.0f, stick.getAxis("GamePad X"), 0f);
        assertEquals(1.0f, stick.getAxis("BTN_L2"), 0f);
        assertEquals(0.5f, stick.getAxis("BTN_R2"), 0.01f);

        // only reports whose first byte is 0 are input
        pad.report(FakeUsbPad.bytes(1, 3, 0, 0x20));
        // This non-input report leaves the state alone: B does not go down, and A stays held from
        // the previous report.
        assertFalse(stick.getButtonDown("BTN_B"));
        assertTrue(stick.getButton("BTN_A"));
    }
}

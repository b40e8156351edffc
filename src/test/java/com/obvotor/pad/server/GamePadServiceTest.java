/*
 * Tests GamePadService end to end through FakeUsbPad, which shadows the USB manager so tests can
 * attach pads, answer permission prompts and see what is written. Attached pads connect into
 * GalroDexStickMgr, which reports each connect to the game as a UnityPlayer message with payload
 * "1". Start intents disconnect and reconnect pads by mac and send commands. The IPadCommand
 * binder lists pads, reads keys and writes vibration, motor and light reports, and broadcasts
 * react to the home key and to another app's stop request. setUp resets the fake, binds the
 * service and registers the stick listener, and tearDown undoes this in reverse order.
 */
package com.obvotor.pad.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.galrodex.example.FakeUsbPad;
import com.galrodex.joystick.GalroDexStickMgr;
import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.IPadCommand;
import com.obvotor.pad.PadInfo;
import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.PadStateEvent;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbPad.Manager.class)
public class GamePadServiceTest {
    /**
     * Key set holding just button A, for isKeysDown.
     */
    private static final int[] A = {KeyEvent.KEYCODE_BUTTON_A};
    private final Application app = RuntimeEnvironment.getApplication();
    private GalroDexStickMgr stick;
    private IPadCommand command;

    @Before
    public void setUp() {
        // The fake keeps static state, such as attached pads and the running service, so it is
        // reset before each test.
        FakeUsbPad.reset();
        // The service's binder is used in-process, so asInterface gives the local stub and calls
        // run directly.
        command = IPadCommand.Stub.asInterface(FakeUsbPad.startService().onBind(new Intent()));
        stick = GalroDexStickMgr.getInstance();
        stick.init(app, "GamePad");
        stick.registerListener();
    }

    @After
    public void tearDown() {
        stick.unregisterListener();
        FakeUsbPad.stopService();
    }

    private void start(String action, String mac) {
        // Robolectric's startService only records the intent; the test relies on
        // FakeUsbPad.deliver to hand it to the service before returning.
        app.startService(new Intent(app, GamePadService.class).setAction(action).putExtra("param_mac", mac));
        FakeUsbPad.deliver();
    }

    private static long connectEvents() {
        // Counting holds the list's lock, so a message added from another thread can't change the
        // list while the stream walks it.
        synchronized (UnityPlayer.messages) {
            // A message whose payload is "1" is counted as one connect event.
            return UnityPlayer.messages.stream().filter(m -> m[2].equals("1")).count();
        }
    }

    @Test
    public void attachWithoutPermissionAsksAndConnectsOnlyWhenGranted() throws Exception {
        FakeUsbPad unknown = new FakeUsbPad(0x1234, 0x5678, 4, 3);
        // false attaches the pad without USB permission, so a permission prompt is expected.
        unknown.attach(false);
        // The unknown vendor and product ids raise no prompt, so there is nothing for the answer
        // to reach and it returns false.
        assertFalse(unknown.answerPermission(true));

        FakeUsbPad pad = FakeUsbPad.obvotor();
        pad.attach(false);
        // A denied prompt connects nothing and claims no interface, shown as -1.
        assertTrue(pad.answerPermission(false));
        assertEquals(0, stick.getConnectJoyStickNum());
        assertEquals(-1, pad.claimedInterface());

        // Attaching again raises a new prompt; granting it connects the pad on interface 3.
        pad.attach(false);
        assertTrue(pad.answerPermission(true));
        assertEquals(1, stick.getConnectJoyStickNum());
        assertEquals(3, pad.claimedInterface());
    }

    @Test
    public void intentsDisconnectRestartAndSendCommandZero() throws Exception {
        FakeUsbPad pad = FakeUsbPad.obvotor();
        FakeUsbPad xbox = FakeUsbPad.xbox360();
        pad.attach(true);
        xbox.attach(true);
        // Connects arrive from other threads, so the test waits until both pads have reported.
        FakeUsbPad.await(() -> connectEvents() == 2);

        // "6421.59" is the mac of the first pad, as the binder lists it, so one pad stays
        // connected.
        start("com.obvotor.pad.server.PadService.Disconnect", "6421.59");
        assertEquals(1, stick.getConnectJoyStickNum());
        // An unknown mac "1.2" changes nothing, whether it is connected or disconnected.
        start("com.obvotor.pad.server.PadService.Connect", "1.2");
        start("com.obvotor.pad.server.PadService.Disconnect", "1.2");
        assertEquals(1, stick.getConnectJoyStickNum());
        // Reconnecting brings the count back to two and sends a third connect event.
        start("com.obvotor.pad.server.PadService.Connect", "6421.59");
        assertEquals(2, stick.getConnectJoyStickNum());
        FakeUsbPad.await(() -> connectEvents() == 3);

        // Home sends each pad the same command in its own framing: 32,4,8,0 on the first pad and
        // 0,2 on the Xbox pad.
        start("com.obvotor.pad.server.PadService.Home", null);
        assertArrayEquals(FakeUsbPad.bytes(32, 4, 8, 0), pad.written.get(pad.written.size() - 1));
        assertArrayEquals(FakeUsbPad.bytes(0, 2), xbox.written.get(xbox.written.size() - 1));
        int xboxWrites = xbox.written.size();
        // SppOff writes exactly one more report to the Xbox pad.
        start("com.obvotor.pad.server.PadService.SppOff", null);
        assertEquals(xboxWrites + 1, xbox.written.size());
    }

    @Test
    public void binderListsPadsReadsKeysAndDrivesTheXboxPad() throws Exception {
        FakeUsbPad pad = FakeUsbPad.obvotor();
        FakeUsbPad xbox = FakeUsbPad.xbox360();
        pad.attach(true);
        xbox.attach(true);
        assertEquals(2, stick.getConnectJoyStickNum());
        HashSet<String> macs = new HashSet<>();
        // Pads are listed as mac#controllerId; the first pad is controller 1 and the Xbox pad
        // controller 2.
        for (PadInfo info : command.getPadList()) {
            macs.add(info.getMac() + "#" + info.getControllerId());
        }
        assertEquals(new HashSet<>(Arrays.asList("6421.59#1", "1118.654#2")), macs);

        // This report holds button A down on controller 2 only.
        xbox.report(FakeUsbPad.xboxState(0, 0x10, 0, 0, 0, 0, 0, 0));
        assertTrue(command.isKeysDown(2, A));
        // isKeysDown is true only when every listed key is down, so A plus B fails.
        assertFalse(command.isKeysDown(2, new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B}));
        assertFalse(command.isKeysDown(1, A));

        // Vibration strengths scale to 0..255 and are truncated: 0.5 × 255 = 127.5 gives 127, and
        // 1.0 gives 255.
        assertTrue(command.setVibrate(2, 0.5f, 1.0f));
        assertArrayEquals(FakeUsbPad.bytes(0, 8, 0, 127, 255, 0, 0, 0), xbox.written.get(xbox.written.size() - 1));
        // setMotor puts its raw values 10 and 20 into the same two bytes that vibration uses.
        assertTrue(command.setMotor(2, 10, 20));
        assertArrayEquals(FakeUsbPad.bytes(0, 8, 0, 10, 20, 0, 0, 0), xbox.written.get(xbox.written.size() - 1));
        assertTrue(command.setLight(2, (byte) 6, (byte) 0, (byte) 0));
        assertArrayEquals(FakeUsbPad.bytes(1, 3, 6), xbox.written.get(xbox.written.size() - 1));
        // Motor and light calls return false for controller 1, and setName, ota and setMode return
        // false for its mac.
        assertFalse(command.setMotor(1, 10, 20));
        assertFalse(command.setLight(1, (byte) 6, (byte) 0, (byte) 0));
        assertFalse(command.setName("6421.59", new byte[]{1}));
        assertFalse(command.ota("6421.59", new byte[]{1}));
        assertFalse(command.setMode("6421.59", (byte) 1));

        command.execCommand(-79, null, null);
        // The lookup default is the opposite of the expected value, so the assert proves that -79
        // wrote true to hid_enable.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hid_enable", false));
        command.execCommand(-80, null, null);
        // Likewise -80 writes false, since the default here is true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hid_enable", true));

        AtomicInteger keys = new AtomicInteger();
        IPadCallback callback = new IPadCallback.Stub() {
            @Override
            public void onStateEvent(PadStateEvent event) {
            }

            @Override
            public void onKeyEvent(PadKeyEvent event) {
                keys.incrementAndGet();
            }

            @Override
            public void onMotionEvent(PadMotionEvent event) {
            }
        };
        command.registerCallback(callback, null);
        xbox.report(FakeUsbPad.xboxState(0, 0, 0, 0, 0, 0, 0, 0));
        // Releasing A gives exactly one key event to the registered callback.
        assertEquals(1, keys.get());
        command.unRegisterCallback(callback, null);
        xbox.report(FakeUsbPad.xboxState(0, 0x10, 0, 0, 0, 0, 0, 0));
        // After unregistering, pressing A again adds no events.
        assertEquals(1, keys.get());
    }

    @Test
    public void homeKeySendsCommandZeroAndAnotherAppsPadServiceStopsThisOne() throws Exception {
        FakeUsbPad xbox = FakeUsbPad.xbox360();
        xbox.attach(true);
        // Nothing stops the service while it runs normally.
        assertNull(shadowOf(app).getNextStoppedService());

        int writes = xbox.written.size();
        // Only the homekey reason triggers a write; recentapps leaves the write list unchanged.
        FakeUsbPad.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals(writes, xbox.written.size());
        FakeUsbPad.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The home key sends the Xbox pad the same 0,2 report as the Home intent.
        assertArrayEquals(FakeUsbPad.bytes(0, 2), xbox.written.get(writes));

        // A Stop broadcast that names another package stops this app's GamePadService.
        FakeUsbPad.broadcast(new Intent("com.obvotor.pad.server.PadService.Stop").putExtra("PACKAGE_NAME", "com.other.game"));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(GamePadService.class.getName(), stopped.getComponent().getClassName());
    }
}

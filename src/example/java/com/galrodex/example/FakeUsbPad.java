package com.galrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import com.galrodex.joystick.GalroDexStickMgr;
import com.obvotor.pad.PadServiceBinder;
import com.obvotor.pad.server.DeviceManager;
import com.obvotor.pad.server.GamePadService;
import com.obvotor.pad.util.PrefsHelper;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for a USB gamepad plugged into the phone (a device is not rebuilt), and for the host's
 * part around GamePadService, for the start example and the tests. The pad is a real UsbDevice
 * with one interface of two interrupt endpoints; its connection hands queued reports to the read
 * thread's UsbRequest (Robolectric's UsbRequest shadow) and records what bulkTransfer writes.
 * Runs need {@code @Config(shadows = FakeUsbPad.Manager.class)}: Robolectric's UsbManager shadow
 * that opens these pads and keeps permission requests for {@link #answerPermission}.
 */
public class FakeUsbPad {
    private static final Map<String, FakeUsbPad> pads = new ConcurrentHashMap<>();
    private static int count;
    private static ServiceHost<GamePadService> service;

    public final UsbDevice device;
    /** What bulkTransfer wrote, oldest first. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    private volatile Connection connection;

    /** A pad whose interface padInterface (of interfaceCount) has the two interrupt endpoints. */
    public FakeUsbPad(int vendorId, int productId, int interfaceCount, int padInterface) {
        UsbInterface[] interfaces = new UsbInterface[interfaceCount];
        for (int i = 0; i < interfaceCount; i++) {
            interfaces[i] = new UsbInterface(i, 0, "if" + i, 3, 0, 0);
            interfaces[i].setEndpoints(i != padInterface ? new Parcelable[0] : new Parcelable[]{
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 4),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 4)});
        }
        UsbConfiguration config = new UsbConfiguration(1, "pad", 0x80, 50);
        config.setInterfaces(interfaces);
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vendorId, productId, 0, 0, 0,
                "maker", "pad", "1.0", new UsbConfiguration[]{config}, "0", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        pads.put(device.getDeviceName(), this);
    }

    /** The obvotor pad: 0x1915/0x003b, mac "6421.59", endpoints on interface 3. */
    public static FakeUsbPad obvotor() {
        return new FakeUsbPad(0x1915, 0x003b, 4, 3);
    }

    /** An Xbox 360 pad: 0x045e/0x028e, endpoints on interface 0. */
    public static FakeUsbPad xbox360() {
        return new FakeUsbPad(0x045e, 0x028E, 4, 0);
    }

    /** An obvotor type-1 report: button bytes 3 and 4, triggers, sticks 0..255 (128 at rest). */
    public static byte[] obvotorState(int buttons3, int buttons4, int lt, int rt, int lx, int ly, int rx, int ry) {
        return bytes(32, 14, 1, buttons3, buttons4, lt, rt, lx, 0, ly, 0, rx, 0, ry);
    }

    /** An Xbox 360 input report: button bytes 2 and 3, triggers, stick high bytes (signed, 0 at rest). */
    public static byte[] xboxState(int buttons2, int buttons3, int lt, int rt, int lx, int ly, int rx, int ry) {
        return bytes(0, 20, buttons2, buttons3, lt, rt, 0, lx, 0, ly, 0, rx, 0, ry);
    }

    public static byte[] bytes(int... values) {
        byte[] ret = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = (byte) values[i];
        }
        return ret;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
    }

    /** Plugs the pad in, with or without the app's permission to open it. */
    public void attach(boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Plays the user's answer to the permission request; false when none was asked for. */
    public boolean answerPermission(boolean granted) throws PendingIntent.CanceledException {
        PendingIntent asked = Manager.asked.remove(device.getDeviceName());
        if (asked == null) {
            return false;
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        asked.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        deliver();
        return true;
    }

    /** The interface the pad was last opened on, -1 when never. */
    public int claimedInterface() {
        return connection == null ? -1 : connection.claimed;
    }

    /** Hands one report (padded to 32 bytes) to the pad's read thread and waits until it was handled. */
    public void report(byte[] report) throws IOException {
        Connection c = connection;
        if (c == null) {
            throw new AssertionError("pad not opened");
        }
        long end = System.currentTimeMillis() + 5000;
        PipedOutputStream in = null;
        while (in == null) {
            try {
                in = ReflectionHelpers.getField(Shadow.extract(c.request()), "incomingDataPipedOutputStream");
            } catch (IllegalStateException notYetReading) {
                pause(end);
            }
        }
        int before = c.waits;
        in.write(Arrays.copyOf(report, 32));
        in.flush();
        // handled when the thread took it and waits again for the next one
        while (c.waits == before || c.reader.getState() != Thread.State.TIMED_WAITING) {
            pause(end);
        }
        PluginStart.idle();
    }

    /** Plays the host: creates GamePadService and lets bindService reach its binder. */
    public static GamePadService startService() {
        service = new ServiceHost<>(GamePadService.class);
        return service.get();
    }

    public static void stopService() {
        service.destroy();
    }

    /** Sends a broadcast and hands GamePadService what the receivers started. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        deliver();
    }

    /** Plays the host: runs the main looper and hands GamePadService, when running, every intent it was started with. */
    public static void deliver() {
        PluginStart.idle();
        if (service != null) {
            service.runStarts();
        }
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        PluginStart.idle();
        while (!condition.getAsBoolean()) {
            pause(end);
            PluginStart.idle();
        }
    }

    /** Forgets the singletons a previous test left (the tests share one class loader). */
    public static void reset() {
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PadServiceBinder.class, "instance", null);
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(GalroDexStickMgr.class, "_instance", null);
        UnityPlayer.messages.clear();
        service = null;
    }

    private static void pause(long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("the pad did not answer in time");
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric's UsbManager shadow, opening the fake pads and keeping permission requests. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        static final Map<String, PendingIntent> asked = new ConcurrentHashMap<>();

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            FakeUsbPad pad = pads.get(device.getDeviceName());
            if (pad == null) {
                return super.openDevice(device);
            }
            if (!hasPermission(device)) {
                throw new SecurityException("no permission to open " + device.getDeviceName());
            }
            pad.connection = new Connection(pad);
            return pad.connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            asked.put(device.getDeviceName(), pendingIntent);
        }
    }

    /** The open pad: reports reach the read thread through its UsbRequest's shadow. */
    static class Connection extends UsbDeviceConnection {
        private final FakeUsbPad pad;
        volatile boolean closed;
        volatile int waits;
        volatile int claimed = -1;
        volatile Thread reader;

        Connection(FakeUsbPad pad) {
            super(pad.device);
            this.pad = pad;
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            claimed = intf.getId();
            return true;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            pad.written.add(Arrays.copyOf(buffer, length));
            return length;
        }

        @Override
        public UsbRequest requestWait() {
            reader = Thread.currentThread();
            if (closed) {
                return null;
            }
            waits++;
            return super.requestWait();
        }

        UsbRequest request() {
            return super.requestWait();
        }

        /** Ends the read thread: its pending read gets nothing and requestWait answers null. */
        @Override
        public void close() {
            closed = true;
            try {
                request().close();
            } catch (IllegalStateException notReading) {
                // no read was started
            }
            super.close();
        }
    }
}

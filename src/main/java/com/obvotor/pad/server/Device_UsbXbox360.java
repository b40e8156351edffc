/*
 * Drives a USB gamepad that matches a vendor/product table and has four interfaces. isValidDevice
 * screens the device, startConnecting opens it and claims interface 0, and run then reads 32-byte
 * interrupt reports on its own thread until requestWait fails. Each report goes to onDataReceived,
 * which parses type-0 reports with Xbox360Protocol.InputReport, diffs them against lastState and
 * forwards key and motion events to the callback. Keep-alive and output packets leave through
 * sendData and writeData on the out endpoint. writeData, startConnecting and disconnect all lock
 * this object, so a write cannot interleave with the connection being set up or closed.
 */
package com.obvotor.pad.server;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.PadStateEvent;
import com.obvotor.pad.util.HexUtil;

import java.nio.ByteBuffer;
import java.util.TimerTask;

public class Device_UsbXbox360 extends BaseDevice implements Runnable
{
    public static final String TAG = "Device_UsbXbox360";
    /**
     * Each row is a vendor ID followed by a product ID, and isValidDevice needs both to match
     * within the same row.
     */
    public static final int[][] VALID_DEVICES =
    {
        { 0x1430, 0xf801 }, // XBOX360
        { 0x045e, 0x028E }, // 45E - XBOX360
    };
    /**
     * This is the interface that isValidDevice checks and startConnecting claims; it is static, so
     * every instance uses the same index.
     */
    private static int interfaceIndex = 0;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Holds the last report that parsed successfully and is passed to emitChanges as the baseline;
     * it stays null until the first such report.
     */
    private Xbox360Protocol.InputReport lastState = null;
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public Device_UsbXbox360(Context context, IPadCallback callback,
            UsbDevice usbDevice) {
        // The base id is the decimal vendor and product IDs joined by a dot, so 0x045e and 0x028E
        // give "1118.654".
        super(context, callback, usbDevice.getVendorId() + "." + usbDevice.getProductId());
        setName("xbox360");
        this.usbDevice = usbDevice;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        deviceName = usbDevice.getDeviceName();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static boolean isValidDevice(UsbDevice usbDevice)
    {
        if (usbDevice == null)
            return false;
        Log.e(TAG, "VendorId " + usbDevice.getVendorId() 
                + " ProductId " + usbDevice.getProductId() 
                + " Interface counts " + usbDevice.getInterfaceCount());
        for (int i=0; i<VALID_DEVICES.length; i++)
            if (usbDevice.getVendorId() == VALID_DEVICES[i][0]
                && usbDevice.getProductId() == VALID_DEVICES[i][1]) {
                // A device is accepted only with exactly four interfaces, and interface 0 must
                // then have exactly two interrupt endpoints, in first and out second, which is the
                // layout startConnecting relies on. Any failed check breaks out of the whole loop,
                // so no later row is tried and the method returns false.
                if (usbDevice.getInterfaceCount() != 4) {
                    Log.e(TAG, "isValidUsbDevice: could not find interface "
                            + usbDevice.getInterfaceCount());
                    break;
                }
                UsbInterface usbInterface = usbDevice.getInterface(interfaceIndex);
                if (usbInterface.getEndpointCount() != 2) {
                    Log.e(TAG, "isValidUsbDevice: could not find endpoint"
                            + usbInterface.getEndpointCount());
                    break;
                }

                UsbEndpoint endpoint0 = usbInterface.getEndpoint(0); //in
                UsbEndpoint endpoint1 = usbInterface.getEndpoint(1); //out
                if (endpoint0.getType() != UsbConstants.USB_ENDPOINT_XFER_INT ||
                        endpoint1.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                    Log.e(TAG, "isValidUsbDevice: endpoint is not interrupt type");
                    break;
                }
                return true;
            }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public synchronized void disconnect() {
        super.disconnect();
        Log.d(TAG, "disConnect");
        // The state event carries 0 for both state values, the counterpart of the 1,1 event sent
        // after a successful open.
        PadStateEvent stateEvent = 
                new PadStateEvent(System.currentTimeMillis(),
                    controllerID, 0, 0);
        stateEvent.setMac(mac);
        try {
            callback.onStateEvent(stateEvent);
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public synchronized void startConnecting() {
        super.startConnecting();
        Log.d(TAG, "connect");
        // The opening phase is marked by writing 2 directly; the outcome is recorded later through
        // setState, 0 on failure and 3 on success.
        state = 2;
        // This also sends an output packet carrying byte 0. writeData drops it if no connection
        // is open yet.
        setControllerID(-1);
        
        try {
            UsbInterface usbInterface = usbDevice.getInterface(interfaceIndex);
            UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
            // With force set to true, claimInterface asks Android to detach any kernel driver
            // bound to the interface. A device that opened but could not be claimed is closed here
            // so its handle is not left open.
            if (usbDeviceConnection  == null || !usbDeviceConnection.claimInterface(usbInterface, true)) {
                Log.d(TAG, "open FAIL");
                if (usbDeviceConnection != null) {
                    usbDeviceConnection.close();
                }
                // The fields are cleared so that writeData sees a null connection and refuses to
                // write.
                this.usbInterface = null;
                this.connection = null;
                inEndpoint = null;
                outEndpoint = null;
                setState(0);
                return;
            }
            Log.d(TAG, "open SUCCESS");
            this.usbInterface = usbInterface;
            this.connection = usbDeviceConnection;
            // Endpoint 0 is read and endpoint 1 is written, in the order isValidDevice checked.
            // These fields must be set before the thread starts because run reads connection and
            // inEndpoint.
            inEndpoint = usbInterface.getEndpoint(0);
            outEndpoint = usbInterface.getEndpoint(1);
            // start reading thread
            new Thread(this).start();
            // The reader thread is already running when state 3 is recorded. Listeners then get a
            // state event with both values 1, and a callback exception is only logged and does not
            // undo the connection.
            setState(3);
            
            PadStateEvent stateEvent = 
                    new PadStateEvent(System.currentTimeMillis(), controllerID,
                            1,
                            1);
            stateEvent.setMac(mac);
            try {
                callback.onStateEvent(stateEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } catch (Exception e) {
            Log.d(TAG, "open FAIL");
            this.usbInterface = null;
            this.connection = null;
            inEndpoint = null;
            outEndpoint = null;
            setState(0);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void run() {
        Log.d(TAG, "Read thread start.");
        // Each read fills at most 32 bytes. onDataReceived always receives the whole 32-byte backing
        // array, whatever length was actually read.
        ByteBuffer buffer = ByteBuffer.allocate(32);
        UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        while (true) {
            buffer.clear();
            request.queue(buffer, 32);
            // requestWait blocks until a queued request completes. Any other result, including
            // null, ends the loop, and that is the only way out of it.
            if (connection.requestWait() == request) {
                onDataReceived(buffer.array());
            } else {
                Log.e(TAG, "read requestWait failed, exiting");
                break;
            }
        }
        request.close();
        Log.e(TAG, "mIsConnecting is false");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected boolean writeData(byte[] buffer) {
        synchronized (this) {
            if (connection == null) {
                Log.e(TAG, "mUsbDeviceConnection is null");
                return false;
            }
            // The write uses a 3000 ms timeout, and only a transfer of the full length counts as
            // success, so a short write or a negative error result returns false.
            int ret = connection.bulkTransfer(outEndpoint, buffer, buffer.length, 3000);
            if (ret == buffer.length) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean sendCommand(int type) {
        return sendData(type, null);
    }
    
    @Override
    public boolean sendData(int type, byte[] data) {
        Log.d(TAG, "execCommand: type = " + type);
        Xbox360Protocol.Packet packet = null;
        try {
            // Type 0 builds a keep-alive packet and type 1 an output packet; any other type
            // returns false without writing. encode runs twice, once for the log and once for the
            // write.
            switch (type) {
            case 0:
                packet = new Xbox360Protocol.KeepAlivePacket();
                packet.setPayload(data);
                break;
            case 1:
                packet = new Xbox360Protocol.OutputPacket();
                packet.setPayload(data);
                break;
            default:
                return false;
            }
            Log.d(TAG, HexUtil.toHex(packet.encode()));
            return writeData(packet.encode());
        } catch (Exception e) {
            Log.e(TAG, mac + " type " + type + " sendMessage fail: " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // Inputs shorter than two bytes are dropped before the wake-lock timer is touched.
        if (data == null || data.length < 2)
            return;
        // The wake lock is requested at most once per 5000 ms of traffic. lastPacketTime moves
        // only when more than 5 seconds have passed, and the timer task acquires the lock for 10
        // seconds after a 100 ms delay.
        if (System.currentTimeMillis() - lastPacketTime > 5000) {
            lastPacketTime = System.currentTimeMillis();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    wakeLock.acquire(10000);
                }
            }, 100);
        }
        int seq = data[0];
        try {
            // Only reports whose first byte is 0 are parsed; all others are only logged.
            if (seq == 0) {
                Xbox360Protocol.InputReport inputReport = new Xbox360Protocol.InputReport();
                // The controller id is handed to the report before parse and emitChanges run.
                inputReport.setPlayerId(controllerID);
                if (inputReport.parse(data)) {
                    inputReport.emitChanges(lastState);
                    for (PadKeyEvent keyEvent : inputReport.getKeyEvents()) {
                        callback.onKeyEvent(keyEvent);
                        // keyStates records true only for ACTION_DOWN; any other action, ACTION_UP
                        // included, stores false for that key code.
                        keyStates.put(keyEvent.getKeyCode(), keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                    }
                    for (PadMotionEvent motionEvent : inputReport.getMotionEvents()) {
                        callback.onMotionEvent(motionEvent);
                    }
                    // The baseline moves only after a successful parse, so a report that fails to
                    // parse leaves the next one diffed against the last good report.
                    lastState = inputReport;
                }
            }
            Log.d(TAG, HexUtil.toHex(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void setControllerID(int id) {
        super.setControllerID(id);
        // Every id change is also pushed to the device.
        sendControllerId(id);
    }
    
    public void sendControllerId(int id) {
        // The device receives id plus 1 as a single byte, so controller 0 becomes 1.
        sendData(1, new byte[]{(byte) (id + 1)});
    }
}

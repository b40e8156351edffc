package com.obvotor.pad.server;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;
import android.util.Log;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.PadInfo;
import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.PadStateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the connected pads and the registered callbacks; every pad's events go to every callback.
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";
    private static DeviceManager instance;

    private final Context context;
    private final List<BaseDevice> devices = new CopyOnWriteArrayList<BaseDevice>();
    private final List<IPadCallback> callbacks = new CopyOnWriteArrayList<IPadCallback>();

    private DeviceManager(Context context) {
        this.context = context;
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerCallback(IPadCallback callback, String mac) {
        if (callback != null && find(callback) == null) {
            callbacks.add(callback);
        }
    }

    public void unRegisterCallback(IPadCallback callback, String mac) {
        IPadCallback registered = callback == null ? null : find(callback);
        if (registered != null) {
            callbacks.remove(registered);
        }
    }

    private IPadCallback find(IPadCallback callback) {
        for (IPadCallback c : callbacks) {
            if (c.asBinder() == callback.asBinder()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Builds the pad the validity checks accept, gives it the lowest free controller id from 1
     * and starts it. A pad that does not open is dropped.
     */
    public synchronized boolean connect(UsbDevice usbDevice) {
        BaseDevice device;
        if (Device_Usb.isValidUsbDevice(usbDevice)) {
            device = new Device_Usb(context, dispatcher, usbDevice);
        } else if (Device_UsbXbox360.isValidDevice(usbDevice)) {
            device = new Device_UsbXbox360(context, dispatcher, usbDevice);
        } else {
            return false;
        }
        disconnect(usbDevice);
        int id = 1;
        while (findById(id) != null) {
            id++;
        }
        device.startConnecting();
        if (device.state == 0) {
            return false;
        }
        device.setControllerID(id);
        devices.add(device);
        return true;
    }

    public synchronized void disconnect(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return;
        }
        for (BaseDevice device : devices) {
            if (usbDevice.getDeviceName().equals(device.deviceName)) {
                forget(device);
            }
        }
    }

    public synchronized void disConnect(String mac) {
        BaseDevice device = findByMac(mac);
        if (device != null) {
            forget(device);
        }
    }

    public synchronized void disConnect() {
        for (BaseDevice device : devices) {
            forget(device);
        }
    }

    private void forget(BaseDevice device) {
        devices.remove(device);
        device.disconnect();
    }

    /**
     * Restarts the attached USB pad with that mac; false when there is none.
     */
    public synchronized boolean connect(String mac, boolean auto) {
        if (mac == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (mac.equals(usbDevice.getVendorId() + "." + usbDevice.getProductId())) {
                return connect(usbDevice);
            }
        }
        Log.d(TAG, "no pad " + mac);
        return false;
    }

    public boolean connectNormal(String mac) {
        return connect(mac, true);
    }

    /** There is no Bluetooth driver: only an attached USB pad with that mac restarts. */
    public boolean connectBle(String mac) {
        return connect(mac, true);
    }

    /**
     * Sends the command to the pad with that mac, or to every pad when mac is null. Returns how
     * many pads took it.
     */
    public int execCommand(int command, String mac, byte[] data) {
        int count = 0;
        for (BaseDevice device : devices) {
            if ((mac == null || mac.equals(device.mac)) && device.sendData(command, data)) {
                count++;
            }
        }
        return count;
    }

    public PadInfo[] getPadList() {
        List<PadInfo> list = new ArrayList<PadInfo>();
        for (BaseDevice device : devices) {
            list.add(new PadInfo(device.mac, device.name, device.controllerID, device.state));
        }
        return list.toArray(new PadInfo[0]);
    }

    public boolean isKeysDown(int deviceId, int[] keys) {
        BaseDevice device = findById(deviceId);
        if (device == null || keys == null) {
            return false;
        }
        for (int key : keys) {
            if (!Boolean.TRUE.equals(device.keyStates.get(key))) {
                return false;
            }
        }
        return true;
    }

    /** Rumble, 0..255 each side: only the Xbox 360 pad has a motor command. */
    public boolean setMotor(int id, int left, int right) {
        BaseDevice device = findById(id);
        if (device instanceof Device_UsbXbox360) {
            return device.sendData(0, new byte[]{0, (byte) left, (byte) right, 0, 0, 0});
        }
        return false;
    }

    /** Rumble, 0..1 each side. */
    public boolean setMotor(int id, float left, float right) {
        return setMotor(id, (int) (left * 255), (int) (right * 255));
    }

    /** The Xbox 360 pad's LED pattern; the other pads have no light command. */
    public boolean setLight(int id, byte rgb, byte r, byte g) {
        BaseDevice device = findById(id);
        if (device instanceof Device_UsbXbox360) {
            return device.sendData(1, new byte[]{rgb});
        }
        return false;
    }

    /** No pad served here has a name command. */
    public boolean setName(String mac, byte[] config) {
        return false;
    }

    /** No pad served here has a firmware update command. */
    public boolean ota(String mac, byte[] config) {
        return false;
    }

    /** No pad served here has a mode command. */
    public boolean setMode(String mac, byte mode) {
        return false;
    }

    private BaseDevice findById(int id) {
        for (BaseDevice device : devices) {
            if (device.controllerID == id) {
                return device;
            }
        }
        return null;
    }

    private BaseDevice findByMac(String mac) {
        for (BaseDevice device : devices) {
            if (device.mac.equals(mac)) {
                return device;
            }
        }
        return null;
    }

    /** The one callback the pads are given: hands each event to every registered callback. */
    private final IPadCallback dispatcher = new IPadCallback.Stub() {
        @Override
        public void onStateEvent(PadStateEvent event) {
            for (IPadCallback c : callbacks) {
                try {
                    c.onStateEvent(event);
                } catch (RemoteException e) {
                    callbacks.remove(c);
                }
            }
        }

        @Override
        public void onKeyEvent(PadKeyEvent event) {
            for (IPadCallback c : callbacks) {
                try {
                    c.onKeyEvent(event);
                } catch (RemoteException e) {
                    callbacks.remove(c);
                }
            }
        }

        @Override
        public void onMotionEvent(PadMotionEvent event) {
            for (IPadCallback c : callbacks) {
                try {
                    c.onMotionEvent(event);
                } catch (RemoteException e) {
                    callbacks.remove(c);
                }
            }
        }
    };
}

package com.obvotor.pad.server;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by GamePadService for the Bluetooth device events. A dropped link disconnects the pad
 * with that address; the other events carry nothing the service acts on.
 */
public class BlueToothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                DeviceManager.getInstance(context).disConnect(device.getAddress());
            }
        }
    }
}

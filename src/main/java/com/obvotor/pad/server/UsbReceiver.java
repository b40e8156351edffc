/*
 * Reacts to USB broadcasts for supported gamepads by turning them into start intents for
 * GamePadService. A device must pass Device_Usb.isValidUsbDevice or
 * Device_UsbXbox360.isValidDevice, or every action is ignored. On attach it starts the service at
 * once if permission is already held, or else asks UsbManager for permission, whose answer returns
 * here as the custom permission action. A grant then starts the service the same way, and a detach
 * sends the disconnect action.
 */
package com.obvotor.pad.server;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

public class UsbReceiver extends BroadcastReceiver {

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Log.d("UsbReceiver", "onReceive: action = " + action + ", device = " + usbDevice);
        // The check also runs for detach, so a detached device that fails both tests is never
        // reported to the service.
        if (Device_Usb.isValidUsbDevice(usbDevice) || Device_UsbXbox360.isValidDevice(usbDevice)) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                handleAttached(context, usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handleDetached(context, usbDevice);
            } else if ("com.obvotor.pad.server.action.USB_DEVICE_PERMISSION".equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    handlePermissionGranted(context, usbDevice);
                } else {
                    // A denial is only logged, and nothing asks again until the next attach
                    // broadcast.
                    Log.e("UsbReceiver", "Device permission denied!");

                }
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void handleAttached(Context context, UsbDevice usbDevice) {
        Log.d("UsbReceiver", "onDeviceAttached");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(usbManager.hasPermission(usbDevice)){
            startPadService(context, usbDevice, "com.obvotor.pad.server.action.USB_DEVICE_CONNECTED");
        } else {
            Intent intent = new Intent("com.obvotor.pad.server.action.USB_DEVICE_PERMISSION");
            // When the user answers, UsbManager broadcasts this intent with EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED added, which brings it back to onReceive.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            usbManager.requestPermission(usbDevice, pendingIntent);
        }
    }
    
    private void handleDetached(Context context, UsbDevice usbDevice) {
        Log.d("UsbReceiver", "onDeviceDetached");
        startPadService(context, usbDevice, "com.obvotor.pad.server.action.USB_DEVICE_DISCONNECTED");
    }

    private void handlePermissionGranted(Context context, UsbDevice usbDevice) {
        Log.d("UsbReceiver", "onPermissionGranted");
        startPadService(context, usbDevice, "com.obvotor.pad.server.action.USB_DEVICE_CONNECTED");
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void startPadService(Context context, UsbDevice usbDevice, String action) {
        Log.d("UsbReceiver", "startPadService: action = " + action);
        Intent intent = new Intent(context, GamePadService.class);
        // GamePadService.onStartCommand reads the device back from EXTRA_DEVICE and chooses
        // connect or disconnect from the action.
        intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        intent.setAction(action);
        context.startService(intent);
    }
}

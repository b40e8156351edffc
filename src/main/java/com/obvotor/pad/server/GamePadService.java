/*
 * Runs as an Android service that connects USB, Bluetooth and broadcast events to the
 * DeviceManager singleton. onCreate registers three receivers, and onDestroy unregisters the same
 * three before disconnecting every device. Start intents carry an action string and usually a
 * param_mac extra, and onStartCommand maps each action to one DeviceManager call; the USB actions
 * instead carry the UsbDevice supplied by UsbReceiver. Bound clients get one IPadCommand binder
 * whose methods forward to DeviceManager, so the service itself keeps no device state.
 */
package com.obvotor.pad.server;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.IPadCommand;
import com.obvotor.pad.PadInfo;
import com.obvotor.pad.util.PrefsHelper;

public class GamePadService extends Service {
	private BlueToothReceiver bluetoothReceiver = new BlueToothReceiver();
	private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();
    private UsbReceiver usbReceiver = new UsbReceiver();
	
	@Override
	public void onCreate() {
	    Log.d("PadService", "onCreate"); 
	    
		IntentFilter bluetoothFilter = new IntentFilter();
		bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_UUID);
		this.registerReceiver(bluetoothReceiver, bluetoothFilter);
		
		IntentFilter homeKeyFilter = new IntentFilter();
		homeKeyFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// The home key receiver also listens for the custom Stop action, which onCreate broadcasts
		// further down.
		homeKeyFilter.addAction("com.obvotor.pad.server.PadService.Stop");
		this.registerReceiver(this.homeKeyReceiver, homeKeyFilter);
		
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction("com.obvotor.pad.server.action.USB_DEVICE_PERMISSION");
        // UsbReceiver hands this permission action to UsbManager.requestPermission, so registering
        // it here lets the receiver see the user's answer.
        this.registerReceiver(usbReceiver,usbFilter);
        
        // The Stop broadcast is sent after all receivers are registered, so this service's own
        // home key receiver gets it too. It carries this app's package name in PACKAGE_NAME.
        Intent intent = new Intent();
        intent.setAction("com.obvotor.pad.server.PadService.Stop");
        intent.putExtra("PACKAGE_NAME", getApplicationContext().getPackageName());
        sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY service can be restarted with a null intent, so a null or action-less
		// intent does nothing and keeps the sticky mode.
		if (intent == null) {
			return START_STICKY;
		}		
		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return START_STICKY;
		}
		// mac can be null, as it is for the USB actions, which identify the device through the
		// EXTRA_DEVICE parcelable instead.
		String mac = intent.getStringExtra("param_mac");
		if (action.equals("com.obvotor.pad.server.PadService.Connect")) {
		    DeviceManager.getInstance(this).connect(mac, true);
        } else if (action.equals("com.obvotor.pad.server.PadService.Disconnect")) {
        	DeviceManager.getInstance(this).disConnect(mac);
        } else if (action.equals("com.obvotor.pad.server.PadService.Connect.Normal")) {
            DeviceManager.getInstance(this).connectNormal(mac);
        } else if (action.equals("com.obvotor.pad.server.PadService.Connect.BLE")) {
            DeviceManager.getInstance(this).connectBle(mac);
        } else if (action.equals("com.obvotor.pad.server.PadService.Home")) {
        	// Home and SppOff both run command 0 with no mac and no data.
        	DeviceManager.getInstance(this).execCommand(0, null, null);
        } else if (action.equals("com.obvotor.pad.server.PadService.SppOff")) {
            DeviceManager.getInstance(this).execCommand(0, null, null);
        } else if(action.equals("com.obvotor.pad.server.action.USB_DEVICE_CONNECTED")){
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            DeviceManager.getInstance(this).connect(device);
        }  else if(action.equals("com.obvotor.pad.server.action.USB_DEVICE_DISCONNECTED")){
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            DeviceManager.getInstance(this).disconnect(device);
        } 
        return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
	    Log.i("PadService", "onBind");
		// Every client gets the same binder instance.
		return commandBinder;
	}
	
	@Override
	public void onDestroy() {
	    Log.i("PadService", "onDestroy");
		// The three receivers unregistered here are exactly the ones registered in onCreate;
		// unregistering a receiver that is not registered would throw.
		this.unregisterReceiver(bluetoothReceiver);
		this.unregisterReceiver(homeKeyReceiver);
        this.unregisterReceiver(usbReceiver);
		DeviceManager.getInstance(this).disConnect();
		super.onDestroy();
	}
	
	/**
	 * Binder calls arrive on the binder thread pool, not the main thread, so each method reaches
	 * DeviceManager from whichever thread the call came in on.
	 */
	private final IPadCommand.Stub commandBinder = new IPadCommand.Stub() {
		@Override
		public void registerCallback(IPadCallback callback, String mac)
				throws RemoteException {
			DeviceManager.getInstance(GamePadService.this).registerCallback(callback, mac);
		}

		@Override
		public void unRegisterCallback(IPadCallback callback, String mac)
				throws RemoteException {
			DeviceManager.getInstance(GamePadService.this).unRegisterCallback(callback, mac);
		}

		@Override
		public int execCommand(int command, String mac, byte[] data)
		        throws RemoteException {
		    // Commands -79 and -80 also store the hid_enable preference as true or false. Like
		    // every other command, they are then forwarded to DeviceManager, whose int result goes
		    // back to the caller.
		    if (command == -79) {
	            PrefsHelper.getInstance(GamePadService.this).putBoolean(
	                    "hid_enable", true);
	        } else if (command == -80) {
                PrefsHelper.getInstance(GamePadService.this).putBoolean(
                        "hid_enable", false);
            } 
			return DeviceManager.getInstance(GamePadService.this).execCommand(command, mac, data);
		}

		@Override
		public PadInfo[] getPadList() throws RemoteException {
		    return DeviceManager.getInstance(GamePadService.this).getPadList();
		}

        @Override
        public boolean isKeysDown(int deviceId, int[] keys)
                throws RemoteException {
            return DeviceManager.getInstance(GamePadService.this).isKeysDown(deviceId, keys);
        }

        @Override
        public boolean setName(String mac, byte[] config)
                throws RemoteException {
            return DeviceManager.getInstance(GamePadService.this).setName(mac, config);
        }

        @Override
        public boolean ota(String mac, byte[] config)
                throws RemoteException {
            return DeviceManager.getInstance(GamePadService.this).ota(mac, config);
        }

        @Override
        public boolean setVibrate(int id, float left, float right)
                throws RemoteException {
            // The float vibration levels go to a DeviceManager.setMotor overload that accepts
            // them, while setMotor below passes int levels.
            return DeviceManager.getInstance(GamePadService.this).setMotor(id, left, right);
        }

        @Override
        public boolean setMode(String mac, byte mode) throws RemoteException {
            return DeviceManager.getInstance(GamePadService.this).setMode(mac, mode);
        }

        @Override
        public boolean setMotor(int id, int left, int right) throws RemoteException {
            return DeviceManager.getInstance(GamePadService.this).setMotor(id, left, right);
        }

        @Override
        public boolean setLight(int id, byte rgb, byte r, byte g) throws RemoteException {
            return DeviceManager.getInstance(GamePadService.this).setLight(id, rgb, r, g);
        }
	};
}

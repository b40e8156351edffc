package com.obvotor.pad.server;

import android.content.Context;
import android.os.PowerManager;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.util.PrefsHelper;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One pad the service drives. The id ("vendor.product" for USB pads) is the pad's mac.
 * State: 0 disconnected, 2 connecting, 3 connected.
 */
public abstract class BaseDevice
{
	protected Context context;
	protected IPadCallback callback;
	protected String mac;
	protected String deviceName;
	protected String name;
	protected int controllerID = -1;
	protected int state = 0;
	protected boolean connected = false;
	protected boolean running = false;
	protected boolean pendingStop = false;
	protected long lastActiveTime = 0;
	protected long lastPacketTime = 0;
	protected String uuid;
	/** Key code -> held, as the read thread last saw it. */
	protected Map<Integer, Boolean> keyStates = new ConcurrentHashMap<Integer, Boolean>();
	protected Timer timer = new Timer(true);
	protected PowerManager.WakeLock wakeLock;

	public BaseDevice(Context context, IPadCallback callback, String id)
	{
		this.context = context;
		this.callback = callback;
		this.mac = id;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PadService:" + id);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setState(int state)
	{
		this.state = state;
		connected = state == 3;
	}

	public void setControllerID(int id)
	{
		this.controllerID = id;
	}

	/** Subclasses open the pad after this. DeviceManager starts each device once, with its fresh timer. */
	public synchronized void startConnecting()
	{
	}

	/** Stops the timer work and lets go of the wake lock; subclasses then close the pad. */
	public synchronized void disconnect()
	{
		timer.cancel();
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
		setState(0);
		keyStates.clear();
	}

	/** Keeps the uuid of command 6's reply under the pad's mac. */
	protected void saveUuid()
	{
		PrefsHelper.getInstance(context).putString(mac, uuid);
	}

	public abstract boolean sendCommand(int command);

	public abstract boolean sendData(int type, byte[] data);

	protected abstract boolean writeData(byte[] data);

	protected abstract void onDataReceived(byte[] data);
}

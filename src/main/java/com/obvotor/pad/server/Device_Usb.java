/*
 * Talks to a USB device over one interface with two interrupt endpoints. isValidUsbDevice matches
 * vendor/product pairs and picks the interface index. startConnecting opens and claims that
 * interface, posts a message to the main-thread handler and starts a read thread. The handler
 * sends command 6 and, 500 ms later, sets pendingStop and reports a state event. The read thread
 * passes 32-byte reports to onDataReceived, which turns type-1 packets into key and motion events
 * and type-6 packets into the uuid; outgoing commands go through sendData to writeData.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.PadStateEvent;
import com.obvotor.pad.server.PadMessages.BleStateMessage;
import com.obvotor.pad.server.PadMessages.Message2;
import com.obvotor.pad.server.PadMessages.Message6;
import com.obvotor.pad.server.PadMessages.Message8;
import com.obvotor.pad.server.PadMessages.Message8Alt;
import com.obvotor.pad.server.PadMessages.PadMessage;
import com.obvotor.pad.util.HexUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.TimerTask;

public class Device_Usb extends BaseDevice implements Runnable
{
	public static final String TAG = "Device_Usb";
	
	/**
	 * Vendor and product ID pairs accepted by isValidUsbDevice; a device must match one pair
	 * exactly before its interfaces are inspected.
	 */
	public static final int[][] VALID_DEVICES =
	{
		{ 0x1915, 0x003b },
		{ 0x2015, 0x0102 },
	};
	
	/**
	 * Static, so it is shared by all instances: isValidUsbDevice leaves the last chosen interface
	 * here and startConnecting reads it, so validation has to run for the same device before
	 * connecting.
	 */
	private static int interfaceIndex = 3;
		
	private UsbDevice usbDevice;
	private UsbManager usbManager;
	private UsbInterface usbInterface;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;
	private UsbDeviceConnection usbConnection;
	/**
	 * The previous parsed state packet, passed to emitChanges of each new packet; it is null until
	 * the first type-1 packet parses.
	 */
	private BleStateMessage lastPacket = null;

	private Handler handler = null;

	/**
	 * 创建Device_Usb对象，传入USB设备句柄
	 * @param context
	 * @param callback
	 * @param usbDevice
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public Device_Usb(Context context, IPadCallback callback, UsbDevice usbDevice)
	{
		super(context, callback, usbDevice.getVendorId() + "." + usbDevice.getProductId());
		this.usbDevice = usbDevice;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.deviceName = usbDevice.getDeviceName();

		// Bound to the main looper, so message 1 from startConnecting is handled on the main
		// thread.
		handler = new Handler(this.context.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 设备打开成功后发出的消息
				if( msg.what == 1)
				{
					try
					{
						// A 300 ms pause before sending command 6; a failure of the sleep or the
						// send is ignored.
						Thread.sleep(300);
						sendCommand(6);
					}
					catch (Exception e)
					{
					}
					int delayTime = 500;
					lastActiveTime = System.currentTimeMillis();
					// 500 ms after command 6, pendingStop becomes true, which sendData requires
					// before types 0 and 8 write anything.
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							pendingStop = true;
							PadStateEvent event = new PadStateEvent(System.currentTimeMillis(), controllerID, 1, 1);
							event.setMac(mac);

							try
							{
								Device_Usb.this.callback.onStateEvent(event);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}, delayTime);


				}
			}
		};
	}
	
	/**
	 * 获得UsbDevice对应的接口索引，并返回有效性
	 * @param usbDevice
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static boolean isValidUsbDevice(UsbDevice usbDevice)
	{
		if( usbDevice == null )
		{
			return false;
		}
		
		Log.e(TAG, "VendorId " + usbDevice.getVendorId() + " ProductId " + usbDevice.getProductId() + " Interface counts " + usbDevice.getInterfaceCount());
		
		for (int index = 0; index < VALID_DEVICES.length; index++)
		{
			if( usbDevice.getVendorId() == VALID_DEVICES[index][0] && usbDevice.getProductId() == VALID_DEVICES[index][1])
			{
				if (usbDevice.getInterfaceCount() <= 3)
				{
					interfaceIndex = 2;
				}
				UsbInterface usbInter = usbDevice.getInterface(interfaceIndex);
				
				// If the chosen interface lacks exactly two endpoints, the other of indexes 2 and
				// 3 is tried once. Example: with four interfaces and interface 3 holding one
				// endpoint, the index becomes 2 and interface 2 is checked; a second failure moves
				// on to the next VALID_DEVICES entry.
				if( usbInter.getEndpointCount() != 2 )
				{
					if( interfaceIndex == 3 )
					{
						interfaceIndex = 2;
					}
					else
					{
						if( usbDevice.getInterfaceCount() > 3 )
						{
							interfaceIndex = 3;
						}
						else
						{
							continue;
						}
					}
					usbInter = usbDevice.getInterface(interfaceIndex);
					if( usbInter.getEndpointCount() != 2 )
					{
						Log.e(TAG, "isValidUsbDevice: could not find endpoint" + usbInter.getEndpointCount());
						continue ;
					}
				}
				
				// Endpoint 0 is taken as input and endpoint 1 as output, the same order
				// startConnecting uses; only their interrupt type is checked, not their direction.
				UsbEndpoint epIn = usbInter.getEndpoint(0);
				UsbEndpoint epOut = usbInter.getEndpoint(1);
				
				if ((epIn.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) || (epOut.getType() != UsbConstants.USB_ENDPOINT_XFER_INT))
				{
					Log.e(TAG, "isValidUsbDevice: endpoint is not interrupt type");
					continue ;
				}
				return true;
			}
		}
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public synchronized void disconnect()
	{
		super.disconnect();
		Log.d(TAG, "disConnect");
		// Listeners get the state event before the connection is closed.
		PadStateEvent event = new PadStateEvent(System.currentTimeMillis(), controllerID, 0, 0);
		event.setMac(mac);
		try
		{
			callback.onStateEvent(event);

			if (usbConnection != null)
			{
				usbConnection.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public synchronized void startConnecting()
	{
		super.startConnecting();
		Log.d(TAG, "connect");

		// State 2 marks connecting; it ends as 3 once the interface is claimed, or as 0 on any
		// failure, with every USB field cleared so writeData sees a null connection.
		state = 2;
		setControllerID(-1);
		
		try
		{
			UsbInterface intf = usbDevice.getInterface(interfaceIndex);
			UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
		
			// Claiming with force set to true detaches a kernel driver if one holds the interface;
			// a failed claim closes the just-opened connection.
			if ( conn == null || !conn.claimInterface(intf, true))
			{
				Log.d(TAG, "open FAIL");
				if (conn != null)
					conn.close();
				usbInterface = null;
				usbConnection = null;
				readEndpoint = null;
				writeEndpoint = null;
				setState(0);
			}
			else
			{
				Log.d(TAG, "open SUCCESS");
				setState(3);
				usbInterface = intf;
				usbConnection = conn;
				readEndpoint = usbInterface.getEndpoint(0);
				writeEndpoint = usbInterface.getEndpoint(1);

				// Message 1 triggers the handler's command 6 and pendingStop timer; the read
				// thread then starts on the new connection.
				handler.obtainMessage(1).sendToTarget();

				new Thread(this).start();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "open FAIL");

			usbInterface = null;
			usbConnection = null;
			readEndpoint = null;
			writeEndpoint = null;
			setState(0);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void run()
	{
		Log.d(TAG, "Read thread start.");

		// One 32-byte buffer and one request are reused for every report.
		ByteBuffer buf = ByteBuffer.allocate(32);
		UsbRequest read = new UsbRequest();
		read.initialize(usbConnection, readEndpoint);

		while (true) 
		{
			((Buffer) buf).clear();
			read.queue(buf, 32);

			// Only the queued read request is expected; any other result, including null on error,
			// ends the loop and closes the request.
			if (usbConnection.requestWait() == read)
			{
				// This is the buffer's backing array, refilled on every pass, so onDataReceived must
				// copy anything it keeps.
				onDataReceived(buf.array());
			}
			else
			{
				Log.e(TAG, "read requestWait failed, exiting");
				break;
			}
		}
		read.close();
				
		Log.e(TAG, "mIsConnecting is false");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected boolean writeData(byte[] data)
	{
		int numBytes = -1;
		// The lock is shared with the synchronized disconnect and startConnecting, so the
		// connection can't be swapped mid-write.
		synchronized (this)
		{
			if (usbConnection == null)
			{
				Log.e(TAG, "mUsbDeviceConnection is null");
				return false;
			}
			// Runs on the interrupt out endpoint with a 3000 ms timeout; the call returns the byte
			// count or a negative value, so only a write of all data.length bytes counts as
			// success.
			numBytes = usbConnection.bulkTransfer(writeEndpoint, data, data.length, 3000);
		}
		return numBytes == data.length;
	}

	@Override
	public boolean sendCommand(int command)
	{
		// Sends a null payload; sendData ignores data for types 6, 0 and 8.
		return sendData(command, null);
	}

	@Override
	public boolean sendData(int type, byte[] data)
	{
		boolean sent = false;
		Log.d(TAG, "execCommand: type = " + type);

		try
		{
			// Types other than 6, 0, 8 and 2 send nothing and return false; an exception is logged
			// and sent keeps its last value.
			switch (type)
			{
				case 6:
				{
					PadMessage msg = new Message6();
					sent = writeData(msg.toBytes());
					Log.d(TAG, HexUtil.toHex(msg.toBytes()));
				}
				break;
				case 0:
				{
					// Types 0 and 8 toggle connected: 0 writes only while connected and clears it,
					// 8 writes only while not connected and sets it. Both also need pendingStop
					// set and running false, so repeating the same command sends nothing.
					if (pendingStop && !running && connected )
					{
						PadMessage msg = new Message8();
						msg.setPayload(new byte[] { 0 });

						if (writeData(msg.toBytes()))
						{
							Log.d(TAG, mac + "  " + HexUtil.toHex(msg.toBytes()));
							connected = false;
							sent = true;
						}
					}
				}
				break;
				case 8:
				{
					if (pendingStop && !running && !connected)
					{
						PadMessage msg = new Message8Alt();
						msg.setPayload(new byte[]{0x01});

						if (writeData(msg.toBytes()))
						{
							Log.d(TAG, mac + "  " + HexUtil.toHex(msg.toBytes()));
							connected = true;
							sent = true;
						}
					}
				}
				break;
				case 2:
				{
					PadMessage msg = new Message2();
					msg.setPayload(data);
					Log.d(TAG, HexUtil.toHex(msg.toBytes()));
					sent = writeData(msg.toBytes());
				}
				break;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, mac + " type " + type +  " sendMessage fail: " + e.toString());
			e.printStackTrace();
		}
		return sent;
	}

	@Override
	protected void onDataReceived(byte[] data)
	{
		if(data == null || data.length <3)
		{
			return;
		}
		if ((System.currentTimeMillis() - lastPacketTime) > 5000)
		{
			lastPacketTime = System.currentTimeMillis();
			// 最多每5秒获取一次唤醒锁
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Each acquire carries a 10 s timeout, longer than the 5 s gap, so steady
					// packets keep the lock held and it lapses about 10 s after the last acquire.
					wakeLock.acquire(10*1000);
				}
			}, 100);
		}

		// Byte 2 holds the message type; data is the read thread's reused array, so it is parsed
		// right away.
		int msgType = data[2];
		try
		{
			switch (msgType)
			{
				case 1:
				{
					BleStateMessage packet = new BleStateMessage();
					packet.setDeviceId(controllerID);

					if (packet.parse(data))
					{
						// keyStates records true for ACTION_DOWN and false for any other action of
						// each emitted key event.
						packet.emitChanges(lastPacket);

						for (PadKeyEvent event : packet.getKeyEvents())
						{
							callback.onKeyEvent(event);
							keyStates.put(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN);
						}
						for (PadMotionEvent ev : packet.getMotionEvents())
						{
							callback.onMotionEvent(ev);
						}

						// Only a packet that parsed becomes the new baseline, so a bad packet
						// leaves the comparison unchanged.
						lastPacket = packet;
					}
				}
				break;
				case 6:
				{
					Log.d(TAG, HexUtil.toHexWithSeparator(data, "-"));
					// The uuid is the dash-separated hex text from character 9 onward, then passed
					// to saveUuid.
					uuid = HexUtil.toHexWithSeparator(data, "-").substring(9);
					saveUuid();
				}
				break;
				default:
				{
					Log.d(TAG, HexUtil.toHex(data));
				}
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

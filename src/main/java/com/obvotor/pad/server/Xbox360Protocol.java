/*
 * Parses 32-byte gamepad input reports into button, trigger and stick state, and turns the
 * difference from a previous report into Android-style key and motion events. A caller parses each
 * incoming buffer into a new InputReport, then calls emitChanges with the previous report and
 * reads the event lists. The reports carry type byte 0 and outgoing packets carry type 1. Outgoing
 * packets are built by encode as a two-byte header (type and total length) followed by an optional
 * payload.
 */
package com.obvotor.pad.server;

import android.util.Log;
import android.view.KeyEvent;

import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class Xbox360Protocol {

	/**
	 * Base for all packets: the header is rebuilt on every encode, and timestamp and playerId are
	 * stamped onto every event an InputReport emits.
	 */
	public static abstract class Packet {

		protected byte[] payload = null;
		protected byte[] header = null;
		/**
		 * Set once when the packet is created, so all events from one report share the same time.
		 */
		protected long timestamp = System.currentTimeMillis();
		protected int playerId = 1;
		
		public void setPlayerId(int playerId) {
			this.playerId = playerId;
		}

		protected void buildHeader() {
			header = new byte[2];
			header[0] = (byte) this.getType();
		}

		public void setPayload(byte[] payload) {
			this.payload = payload;
		}

		/**
		 * Byte 0 is the type and byte 1 is the full length including the header. With a 3-byte
		 * payload the buffer is 5 bytes and byte 1 is 5. Without a payload it is just the 2-byte
		 * header, with byte 1 set to 2. The byte cast keeps only the low 8 bits, so lengths of 256
		 * or more wrap.
		 */
		public byte[] encode() {

			buildHeader();

			byte[] buffer;

			if (payload != null) {
				buffer = HexUtil.concat(header, payload);
			} else {
				buffer = header;
			}

			// second byte carries the total packet length
			buffer[1] = (byte) buffer.length;

			return buffer;

		}

		/**
		 * The default refuses every buffer; only InputReport overrides it.
		 */
		public boolean parse(byte[] data) {
			return false;
		}

		public abstract int getType();

	}

	public static class InputReport extends Packet {

		/**
		 * Events are only ever appended, so calling emitChanges twice on one report doubles them.
		 */
		ArrayList<PadKeyEvent> keyEvents = new ArrayList<PadKeyEvent>();
		ArrayList<PadMotionEvent> motionEvents = new ArrayList<PadMotionEvent>();

		@Override
		public int getType() {
			return 0;
		}

		/**
		 * Starts as 32 zero bytes, so a fresh report acts as an all-released baseline in
		 * emitChanges.
		 */
		byte[] rawReport = new byte[32];

		boolean dpadUp = false;
		boolean dpadDown = false;
		boolean dpadLeft = false;
		boolean dpadRight = false;
		boolean start = false;
		boolean back = false;

		boolean leftThumb = false;
		boolean rightThumb = false;
		boolean buttonExtra1 = false;
		boolean buttonExtra2 = false;
		boolean buttonA = false;
		boolean buttonB = false;
		boolean buttonX = false;
		boolean buttonY = false;

		boolean buttonL1 = false;
		boolean buttonR1 = false;

		int leftTrigger = 0;
		int rightTrigger = 0;

		/**
		 * 128 is the neutral stick value that toAxis maps to 0.
		 */
		int leftStickX = 128;
		int leftStickY = 128;

		int rightStickX = 128;
		int rightStickY = 128;

		/**
		 * Byte 2 holds d-pad, start, back and thumb-click bits, and byte 3 holds shoulder, extra
		 * and face buttons. Bytes 4 and 5 are the triggers (0..255). Odd bytes 7, 9, 11 and 13 are
		 * the stick axes. A buffer shorter than 14 bytes throws inside the try and returns false.
		 * By then rawReport and any fields read before the bad index already hold the new values.
		 */
		@Override
		public boolean parse(byte[] data) {

			Log.d("Protocol_UsbXbox360", HexUtil.toHex(data));

			try {
				// Copied so the comparison in emitChanges does not depend on the caller reusing
				// its buffer.
				rawReport = new byte[data.length];

				System.arraycopy(data, 0, rawReport, 0, rawReport.length);

				dpadUp = (data[2] & 0x01) > 0;
				dpadDown = (data[2] & 0x02) > 0;
				dpadLeft = (data[2] & 0x04) > 0;
				dpadRight = (data[2] & 0x08) > 0;

				start = (data[2] & 0x10) > 0;
				back = (data[2] & 0x20) > 0;

				leftThumb = (data[2] & 0x40) > 0;
				rightThumb = (data[2] & 0x80) > 0;

				buttonL1 = (data[3] & 0x01) > 0;
				buttonR1 = (data[3] & 0x02) > 0;

				buttonExtra1 = (data[3] & 0x04) > 0;
				buttonExtra2 = (data[3] & 0x08) > 0;

				buttonA = (data[3] & 0x10) > 0;
				buttonB = (data[3] & 0x20) > 0;
				buttonX = (data[3] & 0x40) > 0;
				buttonY = (data[3] & 0x80) > 0;

				leftTrigger = HexUtil.toUnsigned(data[4]);
				rightTrigger = HexUtil.toUnsigned(data[5]);

				leftStickX = HexUtil.shiftSignedByte(data[7]);
				leftStickY = HexUtil.shiftSignedByte(data[9]);

				rightStickX = HexUtil.shiftSignedByte(data[11]);
				rightStickY = HexUtil.shiftSignedByte(data[13]);

				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		private void addButtonEvent(int keyCode, boolean pressed) {
			addKeyEvent(keyCode, pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, 1.0f);
		}

		private void addTriggerEvent(int keyCode, int value) {
			// Action -1 marks an analog value rather than a press or release, and the trigger's
			// 0..255 value is scaled to 0..1.
			addKeyEvent(keyCode, -1, toTrigger(value));
		}

		private void addKeyEvent(int keyCode, int action, float value) {
			keyEvents.add(new PadKeyEvent(timestamp, playerId, keyCode, action, value));
		}

		private void addStickEvent(int keyCode, int x, int y) {
			motionEvents.add(new PadMotionEvent(timestamp, playerId, keyCode, toAxis(x), toAxis(y)));
		}

		/**
		 * With no previous report, a blank one is used, so every pressed button and every non-zero
		 * or off-center axis produces an event. The whole-byte checks on bytes 2 and 3 skip the
		 * per-button comparisons when none of their bits changed.
		 */
		public void emitChanges(InputReport last) {

			if (last == null) {
				last = new InputReport();
			}

			// buttons
			if (rawReport[2] != last.rawReport[2]) {

				if (dpadUp != last.dpadUp) {
					addButtonEvent(KeyEvent.KEYCODE_DPAD_UP, dpadUp);
				}

				if (dpadDown != last.dpadDown) {
					addButtonEvent(KeyEvent.KEYCODE_DPAD_DOWN, dpadDown);
				}

				if (dpadLeft != last.dpadLeft) {
					addButtonEvent(KeyEvent.KEYCODE_DPAD_LEFT, dpadLeft);
				}

				if (dpadRight != last.dpadRight) {
					addButtonEvent(KeyEvent.KEYCODE_DPAD_RIGHT, dpadRight);
				}

				if (back != last.back) {
					addButtonEvent(KeyEvent.KEYCODE_BACK, back);
				}

				if (start != last.start) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_START, start);
				}

				if (leftThumb != last.leftThumb) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_THUMBL, leftThumb);
				}

				if (rightThumb != last.rightThumb) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_THUMBR, rightThumb);
				}
			}

			if (rawReport[3] != last.rawReport[3]) {

				if (buttonExtra1 != last.buttonExtra1) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_11, buttonExtra1);
				}

				if (buttonExtra2 != last.buttonExtra2) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_12, buttonExtra2);
				}

				if (buttonA != last.buttonA) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_A, buttonA);
				}

				if (buttonB != last.buttonB) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_B, buttonB);
				}

				if (buttonX != last.buttonX) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_X, buttonX);
				}

				if (buttonY != last.buttonY) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_Y, buttonY);
				}

				if (buttonL1 != last.buttonL1) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_L1, buttonL1);
				}

				if (buttonR1 != last.buttonR1) {
					addButtonEvent(KeyEvent.KEYCODE_BUTTON_R1, buttonR1);
				}

			}

			// triggers
			if (leftTrigger != last.leftTrigger) {
				addTriggerEvent(KeyEvent.KEYCODE_BUTTON_L2, leftTrigger);
			}

			if (rightTrigger != last.rightTrigger) {
				addTriggerEvent(KeyEvent.KEYCODE_BUTTON_R2, rightTrigger);
			}

			// sticks
			if (leftStickX != last.leftStickX || leftStickY != last.leftStickY) {
				addStickEvent(KeyEvent.KEYCODE_BUTTON_13, leftStickX, leftStickY);
			}

			if (rightStickX != last.rightStickX || rightStickY != last.rightStickY) {
				addStickEvent(KeyEvent.KEYCODE_BUTTON_14, rightStickX, rightStickY);
			}

		}

		public List<PadKeyEvent> getKeyEvents() {
			return keyEvents;
		}

		public List<PadMotionEvent> getMotionEvents() {
			return motionEvents;
		}

		/**
		 * Maps 0..255 with 128 as center to -1..1, scaling each side separately so both ends reach
		 * ±1 exactly. For example, 192 gives 64/127 ≈ 0.504, 64 gives -64/128 = -0.5, and 0 or
		 * less gives -1. 255 or more keeps the initial 1.
		 */
		private float toAxis(int signedByte) {
			if (signedByte == 128) {
				// center
				return 0;
			}

			float value = 1;

			if (signedByte <= 0) {
				value = -1;
			} else if (signedByte < 255) {
				if (signedByte > 128) {
					value = (signedByte - 128) / 127.0f;
				} else {
					value = (signedByte - 128) / 128.0f;
				}
			}

			return value;
		}

		/**
		 * Clamps to 0..1. For example, 128 gives 128/255 ≈ 0.502.
		 */
		public float toTrigger(int value) {
			if (value <= 0) {
				return 0;
			} else if (value >= 255) {
				return 1.0f;
			} else {
				return value / 255.0f;
			}
		}

	}

	public static class OutputPacket extends Packet {

		@Override
		public int getType() {
			return 1;
		}

	}


	/**
	 * Shares type byte 0 with InputReport, so the two differ only in payload.
	 */
	public static class KeepAlivePacket extends Packet {

		@Override
		public int getType() {
			return 0;
		}

	}
}

/*
 * Defines messages framed with a three-byte header and an optional payload, plus BleStateMessage,
 * which decodes a gamepad state report into button, trigger and stick fields. The small subclasses
 * differ only in the type number that toBytes writes into the header. BleStateMessage is used in
 * two steps: parse fills its fields from a raw report, then emitChanges compares it with the
 * previous message and adds one event per changed control, which callers read through getKeyEvents
 * and getMotionEvents.
 */
package com.obvotor.pad.server;

import android.util.Log;
import android.view.KeyEvent;

import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class PadMessages {
     public static abstract class PadMessage {
        
        protected byte[] payload = null;
        protected byte[] packet = null;
        /**
         * This creation time becomes the timestamp of every event the message emits.
         */
        protected long createdAt = System.currentTimeMillis();
        /**
         * This id is stamped on every emitted event; it stays 1 unless setDeviceId is called
         * before emitChanges.
         */
        protected int deviceId = 1;     
    
        public void setDeviceId(int deviceId){
            this.deviceId = deviceId;
        }
        
        /**
         * The header is rebuilt on each toBytes call: byte 0 is 32, byte 2 is the type, and byte 1
         * is left for toBytes to fill with the length.
         */
        protected void buildHeader() {
            packet = new byte[3];
            packet[0] = 32;
            packet[2] = (byte) getType(); // type
        }
    
        public void setPayload(byte[] payload) {
            this.payload = payload;
        }
    
        public byte[] toBytes() {
            buildHeader();
            byte[] ret = null;
            if (payload != null) {
                ret = HexUtil.concat(packet, payload);
            } else {
                ret = packet;
            }
            // Byte 1 holds the total length including the header: 3 with no payload, 5 with a
            // 2-byte payload. Only the low 8 bits of the length are kept, so a length above 255
            // wraps.
            ret[1] = (byte) (ret.length); // length
            return ret;
        }

        public boolean parse(byte[] bytes) {            
            // The base class decodes nothing and reports failure; only BleStateMessage overrides
            // it here.
            return false;
        }

        public abstract int getType();
    }
    
    public static class Message2 extends PadMessage {
        @Override
        public int getType() {
            return 2;
        }
    }
    
    public static class Message6 extends PadMessage {

        @Override
        public int getType() {
            return 6;
        }
    }
    
    public static class Message8Alt extends PadMessage {

        @Override
        public int getType() {
            return 8;
        }
    }

    public static class Message8 extends PadMessage {
        @Override
        public int getType() {
            return 8;
        }
    }
    
    public static class Message11 extends PadMessage {

        @Override
        public int getType() {
            return 11;
        }
    }
 
    
    public static class BleStateMessage  extends PadMessage {
        ArrayList<PadKeyEvent> keyEvents = new ArrayList<PadKeyEvent>();
        ArrayList<PadMotionEvent> motionEvents = new ArrayList<PadMotionEvent>();
        
        /**
         * The raw report starts as 32 zero bytes, so a fresh message used as the baseline compares
         * as all buttons released.
         */
        byte[] lastReport = new byte[32];
        boolean dpadUp = false;
        boolean dpadDown = false;
        boolean dpadLeft = false;
        boolean dpadRight = false;
        boolean buttonStart = false;
        boolean buttonBack = false;
        boolean leftThumb = false;
        boolean rightThumb = false;
        boolean extraButton1 = false;
        boolean extraButton2 = false;
        boolean buttonA = false;
        boolean buttonB = false;
        boolean buttonX = false;
        boolean buttonY = false;
        boolean leftBumper = false;
        boolean rightBumper = false;
        int leftTrigger = 0;
        int rightTrigger = 0;
        /**
         * Sticks rest at 128, the centre that toAxis maps to 0, so a default baseline produces no
         * event for a centred stick.
         */
        int leftStickX = 128;
        int leftStickY = 128;
        int rightStickX = 128;
        int rightStickY = 128;
        
        @Override
        public boolean parse(byte[] bytes) {
            Log.d("PadProtocol_Ble", HexUtil.toHex(bytes));
            try {
                // The report is copied, so later changes to the caller's array do not alter the
                // bytes emitChanges compares. A report shorter than 14 bytes throws at the first
                // missing index and returns false, but by then the copy and any fields read before
                // that point have already been replaced.
                lastReport = new byte[bytes.length];
                System.arraycopy(bytes, 0, lastReport, 0, lastReport.length);
    
                // Byte 3 holds the d-pad, Start, Back and stick clicks, and byte 4 holds the
                // remaining buttons, one bit each. Masking the sign-extended byte with a single
                // low bit gives either 0 or that bit, so the > 0 test is exact even for 0x80.
                dpadUp = (bytes[3] & 0x01) > 0;
                dpadDown = (bytes[3] & 0x02) > 0;
                dpadLeft = (bytes[3] & 0x04) > 0;
                dpadRight = (bytes[3] & 0x08) > 0;
                
                buttonStart = (bytes[3] & 0x10) > 0;
                buttonBack = (bytes[3] & 0x20) > 0;
    
                leftThumb = (bytes[3] & 0x40) > 0;
                rightThumb = (bytes[3] & 0x80) > 0;
    
                extraButton1 = (bytes[4] & 0x01) > 0;
                extraButton2 = (bytes[4] & 0x2) > 0;
                
                buttonA = (bytes[4] & 0x04) > 0;
                buttonB = (bytes[4] & 0x08) > 0;
                buttonX = (bytes[4] & 0x10) > 0;
                buttonY = (bytes[4] & 0x20) > 0;
    
                leftBumper = (bytes[4] & 0x40) > 0;
                rightBumper = (bytes[4] & 0x80) > 0;
    
                // Triggers come from bytes 5 and 6, and the stick axes from the odd bytes 7, 9, 11
                // and 13, each read as unsigned 0 to 255; the even bytes between the stick axes
                // are not read.
                leftTrigger = HexUtil.toUnsigned(bytes[5]);
                rightTrigger = HexUtil.toUnsigned(bytes[6]);
    
                leftStickX = HexUtil.toUnsigned(bytes[7]);
                leftStickY = HexUtil.toUnsigned(bytes[9]);
                rightStickX = HexUtil.toUnsigned(bytes[11]);
                rightStickY = HexUtil.toUnsigned(bytes[13]);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        
        // action 0 = pressed, 1 = released
        private void addButtonEvent(int keyCode, boolean pressed) {
            addKeyEvent(keyCode, pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, 1);
        }
    
        private void addTriggerEvent(int axis, int value) {
            // Trigger events carry action -1 and pass the analog level, from 0 to 1, as the
            // pressure.
            addKeyEvent(axis, -1, toTrigger(value));
        }
        
        private void addKeyEvent(int keyCode, int action, float pressure) {
            keyEvents.add(new PadKeyEvent(createdAt, deviceId, keyCode, action, pressure));
        }
        
        private void addMotionEvent(int axis, int dataX, int dataY) {
            // The Y value is negated, so a raw 0 on Y becomes +1 and a raw 255 becomes -1, while X
            // keeps its sign.
            motionEvents.add(new PadMotionEvent(createdAt, deviceId, axis, toAxis(dataX, false), toAxis(dataY, true)));
        }
    
        /**
         * A null lastState is replaced by a fresh message, so the first report emits events for
         * every pressed button, non-zero trigger and off-centre stick. Events are appended, so
         * calling this twice on one message duplicates them.
         */
        public void emitChanges(BleStateMessage lastState) {
            BleStateMessage defState = lastState;
            if (defState == null)
                defState = new BleStateMessage();
            // Comparing the raw byte first skips all the per-button checks when the whole byte is
            // unchanged.
            if (lastReport[3] != defState.lastReport[3]) {
                if (dpadUp != defState.dpadUp) {
                    addButtonEvent(KeyEvent.KEYCODE_DPAD_UP, dpadUp);
                }
                if (dpadDown != defState.dpadDown) {
                    addButtonEvent(KeyEvent.KEYCODE_DPAD_DOWN, dpadDown);
                }
                if (dpadLeft != defState.dpadLeft) {
                    addButtonEvent(KeyEvent.KEYCODE_DPAD_LEFT, dpadLeft);
                }
                if (dpadRight != defState.dpadRight) {
                    addButtonEvent(KeyEvent.KEYCODE_DPAD_RIGHT, dpadRight);
                }
    
                if (buttonBack != defState.buttonBack) {
                    addButtonEvent(KeyEvent.KEYCODE_BACK, buttonBack);
                }
                if (buttonStart != defState.buttonStart) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_START, buttonStart);
                }
                if (leftThumb != defState.leftThumb) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_THUMBL, leftThumb);
                }
                if (rightThumb != defState.rightThumb) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_THUMBR, rightThumb);
                }
            }
            if (lastReport[4] != defState.lastReport[4]) {
                if (extraButton1 != defState.extraButton1) {
                    // The two extra buttons are sent as the raw key codes 198 and 199.
                    addButtonEvent(198, extraButton1);
                }
                if (extraButton2 != defState.extraButton2) {
                    addButtonEvent(199, extraButton2);
                }
    
                if (buttonA != defState.buttonA) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_A, buttonA);
                }
                if (buttonB != defState.buttonB) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_B, buttonB);
                }
    
                if (buttonX != defState.buttonX) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_X, buttonX);
                }
                if (buttonY != defState.buttonY) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_Y, buttonY);
                }
    
                if (leftBumper != defState.leftBumper) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_L1, leftBumper);
                }
                if (rightBumper != defState.rightBumper) {
                    addButtonEvent(KeyEvent.KEYCODE_BUTTON_R1, rightBumper);
                }
            }
            if (leftTrigger != defState.leftTrigger) {
                addTriggerEvent(KeyEvent.KEYCODE_BUTTON_L2, leftTrigger);
            }
            if (rightTrigger != defState.rightTrigger) {
                addTriggerEvent(KeyEvent.KEYCODE_BUTTON_R2, rightTrigger);
            }
            // A stick emits one motion event carrying both axes whenever either axis changed,
            // using axis id 200 for the left stick and 201 for the right.
            if (leftStickX != defState.leftStickX || leftStickY != defState.leftStickY) {
                addMotionEvent(200, leftStickX, leftStickY);
            }
            if (rightStickX != defState.rightStickX || rightStickY != defState.rightStickY) {
                addMotionEvent(201, rightStickX, rightStickY);
            }
        }
        
        public List<PadKeyEvent> getKeyEvents() {
            return keyEvents;
        }
        public List<PadMotionEvent> getMotionEvents() {
            return motionEvents;
        }
        
        /**
         * The centre, 0x80, maps to 0 before negation. Above it, the 127 steps up to 0xFF cover 0
         * to 1, so 0xC0 gives 64/127, about 0.504. Below it, the 128 steps down to 0 cover -1 to
         * 0, so 0x40 gives -64/128 = -0.5. Values at or past 0 and 0xFF clamp to -1 and 1.
         */
        private float toAxis(int value, boolean negate) {
            if (value == 0x80) {
                return 0;
            }
            float result = -1;
            if (value <= 0) {
                result = -1;
            } else if (value >= 0xFF) {
                result = 1f;
            } else {
                if (value > 0x80)
                    result = (value - 0x80) * 1f / 0x7F;
                else
                    result = (value - 0x80) * 1f / 0x80;
            }
            return negate ? -result: result;
        }
    
        @Override
        public int getType() {
            return 1;
        }
        
        /**
         * The level is divided by 0xFF and clamped to the range 0 to 1, so 128 gives about 0.502
         * and 255 gives 1.
         */
        public float toTrigger(int value) {
            if (value <= 0) {
                return 0f;
            } else if (value >= 0xFF) {
                return 1.0f;
            } else {
                return value * 1f / 0xFF;
            }
        }
    }
}

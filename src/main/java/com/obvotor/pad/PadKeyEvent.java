/*
 * Carries one pad button or trigger event across processes as a Parcelable: time, device id, key
 * code, action and pressure. PadServiceBinder uses the action to choose between onKeyDown, onKeyUp
 * and onKeyPressure.
 */
package com.obvotor.pad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A button or trigger of a pad. Action 0 is pressed, 1 released and -1 a trigger level carried as
 * the pressure (0..1).
 */
public class PadKeyEvent implements Parcelable {
    private final long time;
    private final int deviceId;
    private final int keyCode;
    /**
     * The values 0 and 1 match KeyEvent.ACTION_DOWN and ACTION_UP. PadServiceBinder passes any
     * action other than 0, 1 or -1 to no listener method.
     */
    private final int action;
    private final float pressure;

    public PadKeyEvent(long time, int deviceId, int keyCode, int action, float pressure) {
        this.time = time;
        this.deviceId = deviceId;
        this.keyCode = keyCode;
        this.action = action;
        this.pressure = pressure;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getAction() {
        return action;
    }

    public float getPressure() {
        return pressure;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(deviceId);
        dest.writeInt(keyCode);
        dest.writeInt(action);
        dest.writeFloat(pressure);
    }

    public static final Creator<PadKeyEvent> CREATOR = new Creator<PadKeyEvent>() {
        @Override
        public PadKeyEvent createFromParcel(Parcel in) {
            // Reads back in exactly the write order: a long, three ints and a float. The ints are
            // deviceId, keyCode and action, in that order.
            return new PadKeyEvent(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readFloat());
        }

        @Override
        public PadKeyEvent[] newArray(int size) {
            return new PadKeyEvent[size];
        }
    };
}

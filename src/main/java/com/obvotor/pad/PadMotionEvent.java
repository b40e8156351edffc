/*
 * Carries one stick position across processes as a Parcelable. PadServiceBinder routes it by axis
 * to onLeftStick or onRightStick.
 */
package com.obvotor.pad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stick of a pad: axis 200 (KEYCODE_BUTTON_13) is the left stick, 201 (KEYCODE_BUTTON_14) the
 * right one; x and y run from -1 to 1.
 */
public class PadMotionEvent implements Parcelable {
    private final long time;
    private final int deviceId;
    /**
     * Only 200 and 201 reach a listener; PadServiceBinder drops any other axis, such as 202.
     */
    private final int axis;
    private final float x;
    private final float y;

    public PadMotionEvent(long time, int deviceId, int axis, float x, float y) {
        this.time = time;
        this.deviceId = deviceId;
        this.axis = axis;
        this.x = x;
        this.y = y;
    }

    public int getAxis() {
        return axis;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(deviceId);
        dest.writeInt(axis);
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Creator<PadMotionEvent> CREATOR = new Creator<PadMotionEvent>() {
        @Override
        public PadMotionEvent createFromParcel(Parcel in) {
            // Must mirror writeToParcel: long time, int deviceId, int axis, then float x before
            // float y. Swapping the two floats would swap the stick's x and y.
            return new PadMotionEvent(in.readLong(), in.readInt(), in.readInt(), in.readFloat(), in.readFloat());
        }

        @Override
        public PadMotionEvent[] newArray(int size) {
            return new PadMotionEvent[size];
        }
    };
}

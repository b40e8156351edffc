/*
 * Carries one pad connection change across processes as a Parcelable. The mac is set after
 * construction through setMac and written last, so createFromParcel builds the event from the four
 * leading fields and then reads the mac.
 */
package com.obvotor.pad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pad's connection changed: action 1 connected, 0 disconnected. The mac names the pad.
 */
public class PadStateEvent implements Parcelable {
    private final long time;
    private final int deviceId;
    private final int state;
    private final int action;
    /**
     * Not final and not a constructor argument, so it stays null until setMac is called. A null
     * mac is written and read back as null.
     */
    private String mac;

    public PadStateEvent(long time, int deviceId, int state, int action) {
        this.time = time;
        this.deviceId = deviceId;
        this.state = state;
        this.action = action;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(deviceId);
        dest.writeInt(state);
        dest.writeInt(action);
        dest.writeString(mac);
    }

    public static final Creator<PadStateEvent> CREATOR = new Creator<PadStateEvent>() {
        @Override
        public PadStateEvent createFromParcel(Parcel in) {
            // Reads long time, then the ints deviceId, state and action in the order they were
            // written, before the trailing mac string.
            PadStateEvent event = new PadStateEvent(in.readLong(), in.readInt(), in.readInt(), in.readInt());
            event.setMac(in.readString());
            return event;
        }

        @Override
        public PadStateEvent[] newArray(int size) {
            return new PadStateEvent[size];
        }
    };
}

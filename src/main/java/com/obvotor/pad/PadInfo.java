/*
 * Describes one pad by mac, name, controller id and state, and carries it across processes as a
 * Parcelable. writeToParcel and createFromParcel must keep the same field order (mac, name,
 * controllerId, state). Changing only one side would mix the fields up.
 */
package com.obvotor.pad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One connected pad, as IPadCommand.getPadList lists it.
 */
public class PadInfo implements Parcelable {
    private final String mac;
    private final String name;
    private final int controllerId;
    private final int state;

    public PadInfo(String mac, String name, int controllerId, int state) {
        this.mac = mac;
        this.name = name;
        this.controllerId = controllerId;
        this.state = state;
    }

    public String getMac() {
        return mac;
    }

    public int getControllerId() {
        return controllerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeInt(controllerId);
        dest.writeInt(state);
    }

    public static final Creator<PadInfo> CREATOR = new Creator<PadInfo>() {
        @Override
        public PadInfo createFromParcel(Parcel in) {
            // Reads in write order: the two strings become mac then name, and the two ints become
            // controllerId then state.
            return new PadInfo(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public PadInfo[] newArray(int size) {
            return new PadInfo[size];
        }
    };
}

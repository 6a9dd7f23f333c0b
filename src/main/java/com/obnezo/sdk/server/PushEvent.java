package com.obnezo.sdk.server;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push received from the server, as parsed by PushBroadcastParser: a type code, the name of
 * the push (info) and its fields in data. It is handed between receiver, service and handler in
 * intents and bundles, hence Parcelable.
 */
public class PushEvent implements Parcelable {

    /**
     * The event code, e.g. 3 new message, 32 registration id
     */
    public int type;

    /**
     * A second code the parser always sets to -1 (unknown)
     */
    public int subType;

    /**
     * The name of the push, e.g. "messagenew"
     */
    public String info;

    /**
     * The fields of the push; never null
     */
    public Bundle data;

    public PushEvent(int type, int subType, String info) {
        this.type = type;
        this.subType = subType;
        this.info = info;
        this.data = new Bundle();
    }

    public String getString(String key) {
        return data.getString(key);
    }

    /**
     * @return the value, 0 when missing
     */
    public long getLong(String key) {
        return data.getLong(key);
    }

    @Override
    public String toString() {
        return "PushEvent[type=" + type + ", subType=" + subType + ", info=" + info + ", data=" + data + "]";
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(subType);
        out.writeString(info);
        out.writeBundle(data);
    }

    private PushEvent(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString());
        Bundle b = in.readBundle(PushEvent.class.getClassLoader());
        if (b != null) {
            data = b;
        }
    }

    public static final Parcelable.Creator<PushEvent> CREATOR = new Parcelable.Creator<PushEvent>() {
        @Override
        public PushEvent createFromParcel(Parcel in) {
            return new PushEvent(in);
        }

        @Override
        public PushEvent[] newArray(int size) {
            return new PushEvent[size];
        }
    };
}

/*
 * Records a contact's online or offline status and when it last changed, and passes between
 * components as an Android Parcelable. The status string maps to a constant through
 * getPresenceStatus, and the parcel read and write follow one field order.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Holds information about the presence of mobile contacts
 */
public final class ContactPresence implements Parcelable {

    /**
     * Status of the presence
     */
    public enum PresenceStatus {
        /**
         * Each constant carries the lowercase string that getPresenceStatus matches against.
         */
        OFFLINE("offline"), ONLINE("online");

        private String value;

        private PresenceStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public PresenceStatus status;
    public long modifiedOn;

    /**
     * Leaves status null and modifiedOn at 0 until the fields are set directly.
     */
    public ContactPresence() {
    }

    /**
     * Constructor
     *
     * @param status the presence status
     * @param modifiedOn the time when the presence of this contact was updated
     */
    public ContactPresence(PresenceStatus status, long modifiedOn) {
        this.status = status;
        this.modifiedOn = modifiedOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ContactPresence[");
        sb.append("status="); sb.append(this.status);
        sb.append(", modifiedOn="); sb.append(this.modifiedOn);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Case-sensitive scan: "online" gives ONLINE, and "ONLINE", null or an unknown string gives
     * null.
     */
    public static final PresenceStatus getPresenceStatus(String value) {
        Iterator<PresenceStatus> iter = EnumSet.allOf(PresenceStatus.class).iterator();
        while (iter.hasNext()) {
            PresenceStatus status = iter.next();
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Status is written first and modifiedOn second. The Parcel constructor must read them in
        // the same order.
        out.writeSerializable(this.status);
        out.writeLong(this.modifiedOn);
    }

    public static final Parcelable.Creator<ContactPresence> CREATOR = new Parcelable.Creator<ContactPresence>() {
        public ContactPresence createFromParcel(Parcel in) {
            return new ContactPresence(in);
        }

        public ContactPresence[] newArray(int size) {
            return new ContactPresence[size];
        }

    };

    /**
     * Reads status and then modifiedOn to mirror writeToParcel, and a null status written as
     * Serializable reads back as null.
     */
    private ContactPresence(Parcel in) {
        this.status = ((PresenceStatus) in.readSerializable());
        this.modifiedOn = in.readLong();
    }
}

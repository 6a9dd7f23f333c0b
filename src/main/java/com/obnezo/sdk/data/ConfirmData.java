/*
 * Carries the state of a signup or password-reset confirmation so it can travel between components
 * as an Android Parcelable. The three nested enums each pair a constant with a lowercase string,
 * and the static lookups map such strings back to constants. writeToParcel and the private Parcel
 * constructor must walk the six fields in the same order for a round trip to restore the object.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Class that groups the data of a signup or password reset confirmation.
 */
public final class ConfirmData implements Parcelable {

    /**
     * Delivery channel of the verification code, mapped back from its string by getConfirmVia.
     */
    public enum ConfirmVia {
        SMS("sms"), CALL("call"), AUTO_CONFIRMED("auto_confirmed");

        private String value;

        private ConfirmVia(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Which flow the confirmation belongs to, mapped back from its string by getConfirmType.
     */
    public enum ConfirmType {
        SIGNUP("signup"), RESET_PASSWORD("reset_password");

        private String value;

        private ConfirmType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Progress of the confirmation, mapped back from its string by getConfirmStatus.
     */
    public enum ConfirmStatus {
        PENDING("pending"), CONFIRMED("confirmed");

        private String value;

        private ConfirmStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public String mobileNumber;
    public String accessToken;
    public ConfirmType confirmType;
    public ConfirmVia confirmVia;
    public ConfirmStatus confirmStatus;
    public int retryCount;

    /**
     * Constructor
     *
     * @param mobileNumber the user mobile number
     * @param confirmType the confirmation type
     * @param confirmVia how the verification code was sent (SMS, CALL, AUTO_CONFIRMED)
     * @param confirmStatus the status of the confirm request (PENDING, CONFIRMED)
     * @param retryCount how many times the user has requested a verification code
     * @param accessToken the user access token
     */
    public ConfirmData(String mobileNumber, ConfirmType confirmType, ConfirmVia confirmVia, ConfirmStatus confirmStatus, int retryCount, String accessToken) {
        this.mobileNumber = mobileNumber;
        this.confirmVia = confirmVia;
        this.confirmType = confirmType;
        this.confirmStatus = confirmStatus;
        this.retryCount = retryCount;
        this.accessToken = accessToken;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConfirmData[");
        sb.append("type="); sb.append(this.confirmType);
        sb.append(", mobileNumber="); sb.append(this.mobileNumber);
        sb.append(", via="); sb.append(this.confirmVia);
        sb.append(", status="); sb.append(this.confirmStatus);
        sb.append(", retryCount="); sb.append(this.retryCount);
        // The access token is a live credential, so only whether one is held is written.
        sb.append(", accessToken="); sb.append(this.accessToken != null ? "<set>" : null);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Case-sensitive scan over all constants: "reset_password" gives RESET_PASSWORD, and null or
     * an unmatched string gives null.
     */
    public static final ConfirmType getConfirmType(String value) {
        Iterator<ConfirmType> iter = EnumSet.allOf(ConfirmType.class).iterator();
        while (iter.hasNext()) {
            ConfirmType confirmType = iter.next();
            if (confirmType.getValue().equals(value)) {
                return confirmType;
            }
        }
        return null;
    }

    /**
     * Same scan for the delivery channel: "call" gives CALL, and anything unmatched gives null.
     */
    public static final ConfirmVia getConfirmVia(String value) {
        Iterator<ConfirmVia> iter = EnumSet.allOf(ConfirmVia.class).iterator();
        while (iter.hasNext()) {
            ConfirmVia confirmVia = iter.next();
            if (confirmVia.getValue().equals(value)) {
                return confirmVia;
            }
        }
        return null;
    }

    /**
     * Same scan for the status: "pending" gives PENDING, and anything unmatched gives null.
     */
    public static final ConfirmStatus getConfirmStatus(String value) {
        Iterator<ConfirmStatus> iter = EnumSet.allOf(ConfirmStatus.class).iterator();
        while (iter.hasNext()) {
            ConfirmStatus confirmStatus = iter.next();
            if (confirmStatus.getValue().equals(value)) {
                return confirmStatus;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written order is mobile number, token, type, via, status, then retry count. The Parcel
        // constructor reads in exactly this order, so reordering either side alone would misread
        // the fields.
        out.writeString(this.mobileNumber);
        out.writeString(this.accessToken);
        // Enums go through Serializable, so a null enum field is written as null and read back as
        // null.
        out.writeSerializable(this.confirmType);
        out.writeSerializable(this.confirmVia);
        out.writeSerializable(this.confirmStatus);
        out.writeInt(this.retryCount);
    }

    /**
     * The Android framework finds this field by name to rebuild instances from a Parcel, and it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<ConfirmData> CREATOR = new Parcelable.Creator<ConfirmData>() {
        public ConfirmData createFromParcel(Parcel in) {
            return new ConfirmData(in);
        }

        public ConfirmData[] newArray(int size) {
            return new ConfirmData[size];
        }

    };

    /**
     * Reads fields in the order writeToParcel wrote them and casts each serialized value back to
     * its enum type.
     */
    private ConfirmData(Parcel in) {
        this.mobileNumber = in.readString();
        this.accessToken = in.readString();
        this.confirmType = (ConfirmType) in.readSerializable();
        this.confirmVia = (ConfirmVia) in.readSerializable();
        this.confirmStatus = (ConfirmStatus) in.readSerializable();
        this.retryCount = in.readInt();
    }
}

package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The {@link Contact} class represents another user of the server: a member of a
 * {@link Conversation}, or a number that a new conversation is created with (userId null). It
 * travels in request bundles, hence Parcelable.
 */
public final class Contact implements Parcelable {

    /**
     * The {@link Contact}'s user identifier, null for a contact known only by its mobile number
     */
    public String userId;

    /**
     * The {@link Contact}'s first name
     */
    public String firstName;

    /**
     * The {@link Contact}'s last name
     */
    public String lastName;

    /**
     * The {@link Contact}'s mobile number in E.164 format
     */
    public String mobileNumber;

    /**
     * The {@link Contact}'s avatar url or null if not existing
     */
    public String avatarUrl;

    /**
     * The timestamp in milliseconds of the last modification of the {@link Contact}
     */
    public long modifiedOn;

    /**
     * true if the user has blocked this {@link Contact}
     */
    public boolean blocked;


    public Contact(String userId, String firstName, String lastName, String mobileNumber) {
        this(userId, firstName, lastName, mobileNumber, null, 0, false);
    }


    public Contact(String userId, String firstName, String lastName, String mobileNumber, String avatarUrl, long modifiedOn, boolean blocked) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobileNumber = mobileNumber;
        this.avatarUrl = avatarUrl;
        this.modifiedOn = modifiedOn;
        this.blocked = blocked;
    }


    /**
     * @return first name and last name joined by a space, the mobile number when both are empty
     */
    public String getDisplayName() {
        return getDisplayName(this.firstName, this.lastName, this.mobileNumber);
    }


    /**
     * @return the first name, else the display name; used in group titles
     */
    public String getShortName() {
        return TextUtils.isEmpty(this.firstName) ? getDisplayName() : this.firstName;
    }


    /**
     * @return the first letters of first and last name, or null when there is no name
     */
    public String getInitials() {
        final StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.firstName)) {
            sb.append(this.firstName.charAt(0));
        }
        if (!TextUtils.isEmpty(this.lastName)) {
            sb.append(this.lastName.charAt(0));
        }
        return sb.length() == 0 ? null : sb.toString();
    }


    static String getDisplayName(String firstName, String lastName, String mobileNumber) {
        final StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            sb.append(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName);
        }
        if (sb.length() == 0 && mobileNumber != null) {
            sb.append(mobileNumber);
        }
        return sb.toString();
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Contact[userId=").append(userId)
                .append(", firstName=").append(firstName)
                .append(", lastName=").append(lastName)
                .append(", mobileNumber=").append(mobileNumber)
                .append(", avatarUrl=").append(avatarUrl)
                .append(", modifiedOn=").append(modifiedOn)
                .append(", blocked=").append(blocked)
                .append("]");
        return sb.toString();
    }


    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor.
        out.writeString(userId);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(mobileNumber);
        out.writeString(avatarUrl);
        out.writeLong(modifiedOn);
        out.writeInt(blocked ? 1 : 0);
    }


    private Contact(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readLong(), in.readInt() == 1);
    }


    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }


        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}

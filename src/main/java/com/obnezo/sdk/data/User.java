package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The {@link User} class represents the logged in user of the application. It travels from the
 * service to the app in request result bundles, hence Parcelable.
 */
public final class User implements Parcelable {

    /**
     * The {@link User}'s identifier on the server
     */
    public String id;

    /**
     * The {@link User}'s mobile number in E.164 format
     */
    public String mobileNumber;

    /**
     * The {@link User}'s first name
     */
    public String firstName;

    /**
     * The {@link User}'s last name
     */
    public String lastName;

    /**
     * The {@link User}'s avatar url or null if not existing
     */
    public String avatarUrl;


    public User() {
    }


    public User(String id, String mobileNumber, String firstName, String lastName, String avatarUrl) {
        this.id = id;
        this.mobileNumber = mobileNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
    }


    /**
     * @return true if the {@link User} has a non empty first name
     */
    public boolean hasFirstName() {
        return !TextUtils.isEmpty(this.firstName);
    }


    /**
     * @return first name and last name joined by a space, the mobile number when both are empty
     */
    public String getDisplayName() {
        return Contact.getDisplayName(this.firstName, this.lastName, this.mobileNumber);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("User[id=").append(id)
                .append(", mobileNumber=").append(mobileNumber)
                .append(", firstName=").append(firstName)
                .append(", lastName=").append(lastName)
                .append(", avatarUrl=").append(avatarUrl)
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
        out.writeString(id);
        out.writeString(mobileNumber);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(avatarUrl);
    }


    private User(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }


    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }


        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

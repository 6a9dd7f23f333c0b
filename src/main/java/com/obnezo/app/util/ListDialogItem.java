/*
 * Holds one dialog row, an action code and its shown text, and flattens it to a Parcel so
 * ListDialogFragment can keep its rows in its arguments Bundle.
 */
package com.obnezo.app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a {@link ListDialogFragment}: the action the listener switches on and the text shown.
 */
public class ListDialogItem implements Parcelable {

    public int action;
    public String text;

    public ListDialogItem(int action, String text) {
        this.action = action;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /* PARCELABLE METHODS */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order the private Parcel constructor reads them; changing
        // one side alone would misread the values.
        out.writeInt(action);
        out.writeString(text);
    }

    private ListDialogItem(Parcel in) {
        action = in.readInt();
        text = in.readString();
    }

    /**
     * Rebuilds the rows when they are read back from the arguments Bundle.
     */
    public static final Parcelable.Creator<ListDialogItem> CREATOR = new Parcelable.Creator<ListDialogItem>() {
        @Override
        public ListDialogItem createFromParcel(Parcel in) {
            return new ListDialogItem(in);
        }

        @Override
        public ListDialogItem[] newArray(int size) {
            return new ListDialogItem[size];
        }
    };
}

package com.obnezo.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the signup screen, built from the arrays country_names and country_values (each
 * value "iso, +code", e.g. "de, +49").
 */
public class CountryItem implements Parcelable {

    /** Shown name, e.g. "Germany". */
    public String name;
    /** ISO 3166-1 code as written in country_values, e.g. "de". */
    public String iso;
    /** Calling code with its "+", e.g. "+49". */
    public String code;

    public CountryItem(String name, String iso, String code) {
        this.name = name;
        this.iso = iso;
        this.code = code;
    }

    /**
     * @param iso a region code in either case ("de" from the SIM, "DE" from libphonenumber)
     * @return true if it is this country's code
     */
    public boolean matchIso(String iso) {
        return iso != null && this.iso != null && this.iso.equalsIgnoreCase(iso.trim());
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }

    /* PARCELABLE METHODS */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(iso);
        out.writeString(code);
    }

    private CountryItem(Parcel in) {
        name = in.readString();
        iso = in.readString();
        code = in.readString();
    }

    public static final Parcelable.Creator<CountryItem> CREATOR = new Parcelable.Creator<CountryItem>() {
        @Override
        public CountryItem createFromParcel(Parcel in) {
            return new CountryItem(in);
        }

        @Override
        public CountryItem[] newArray(int size) {
            return new CountryItem[size];
        }
    };
}

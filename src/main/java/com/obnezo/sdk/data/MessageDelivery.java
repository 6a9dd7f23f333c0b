package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * The {@link MessageDelivery} class represents the data structure containing the information related to the delivery of the {@link ChatMessage} in ther
 * server 's database. Its main purpose is to display the {@link ChatMessage} status
 */
public final class MessageDelivery implements Parcelable {

    /**
     * index orders channels for getPrimaryMessageDelivery, where the higher index wins. value is
     * the string getDeliveryVia matches.
     */
    public enum DeliveryVia {
        UNKNOWN(0, "unknown"),
        NOT_ALLOWED(1, "not_allowed"),
        SMS(2, "sms"),
        IP(3, "ip");

        private int index;
        private String value;

        DeliveryVia(int index, String value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }

    }


    /**
     * The {@link MessageDelivery}'s recipient mobile number
     */
    public String mobileNumber;

    /**
     * The {@link MessageDelivery}'s delivery service
     */
    public DeliveryVia deliveryVia;

    /**
     * The {@link MessageDelivery}'s modification date
     */
    public long modifiedOn;


    public MessageDelivery() {
    }


    /**
     * Create a new {@link MessageDelivery}
     *
     * @param mobileNumber - the {@link MessageDelivery}'s recipient mobile number
     * @param deliveryVia  - the {@link MessageDelivery}'s delivery service
     * @param modifiedOn   - the {@link MessageDelivery}'s modification date
     */
    public MessageDelivery(String mobileNumber, DeliveryVia deliveryVia, long modifiedOn) {
        this.mobileNumber = mobileNumber;
        this.deliveryVia = deliveryVia;
        this.modifiedOn = modifiedOn;
    }


    /**
     * Convert the {@link MessageDelivery} object into a printable string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MessageDelivery[mobileNumber=").append(mobileNumber)
                .append(", deliveryVia=").append(deliveryVia)
                .append(", modifiedOn=").append(modifiedOn)
                .append("]");
        return sb.toString();
    }


    /**
     * @param value - the string value representing the {@link MessageDelivery}'s delivery service
     * @return the corresponding {@link MessageDelivery} delivery service enumeration
     */
    public static final DeliveryVia getDeliveryVia(String value) {
        // Unmatched or null input yields UNKNOWN rather than null.
        DeliveryVia dv = DeliveryVia.UNKNOWN;
        for (DeliveryVia e : EnumSet.allOf(DeliveryVia.class)) {
            if (e.getValue().equals(value)) {
                dv = e;
                break;
            }
        }
        return dv;
    }


    /**
     * @return a copy of the {@link MessageDelivery}
     */
    public MessageDelivery copy() {
        // The fields are a String, an enum and a long, so the copy shares no mutable state.
        return new MessageDelivery(mobileNumber, deliveryVia, modifiedOn);
    }


    /**
     * @return the {@link MessageDelivery} 's delivery string
     */
    public String getDeliveryViaString() {
        return this.deliveryVia.getValue();
    }


    /**
     * @param deliveryVia - the {@link MessageDelivery}'s deliver service
     * @return true if {@link MessageDelivery} 's deliver service equals deliveryVia param
     */
    public boolean contains(DeliveryVia deliveryVia) {
        return (this.deliveryVia == deliveryVia);
    }


    /**
     * @param obj - object parameter
     * @return true if {@link MessageDelivery} are equals
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof MessageDelivery) {
            // Deliveries compare by mobileNumber only, so two entries for the same number on
            // different channels are equal; hashCode matches this.
            return ((MessageDelivery) obj).mobileNumber.equals(this.mobileNumber);
        }
        return super.equals(obj);
    }


    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.mobileNumber.hashCode();
    }


    /**
     * @param deliveries - the list of {@link MessageDelivery}
     * @return the {@link MessageDelivery} considered as the Primary
     */
    public static final MessageDelivery getPrimaryMessageDelivery(List<MessageDelivery> deliveries) {
        if (deliveries == null || deliveries.size() == 0)
            return null;

        // Starting at UNKNOWN with a strict comparison keeps the earliest entry on ties, and
        // returns the first entry if none beats UNKNOWN. Example: [SMS a, IP b, IP c] gives b.
        DeliveryVia current = DeliveryVia.UNKNOWN;
        MessageDelivery pmd = deliveries.get(0);

        for (MessageDelivery md : deliveries) {
            // take the most expensive delivery channel as the primary one: ip > sms > not_allowed
            if (md.deliveryVia.getIndex() > current.getIndex()) {
                current = md.deliveryVia;
                pmd = md;
            }
        }

        return pmd;
    }


    /**
     * Filter the MessageDelveries with the parameter deliveryVia and insert them in the parameter dest list of {@link MessageDelivery}s
     *
     * @param src - the src list of {@link MessageDelivery}s to be filtered
     * @param dst - the output list of {@link MessageDelivery}s
     * @param dv  - the {@link DeliveryVia} to filter
     * @return the dst list of {@link MessageDelivery}s containing the filtered mDevlivery by dv param
     */
    public static final List<MessageDelivery> filter(List<MessageDelivery> src, List<MessageDelivery> dst, DeliveryVia dv) {
        for (MessageDelivery md : src) {
            // Because equality is by number, an entry whose number is already in dst, from before
            // or from this loop, is skipped.
            if (md.contains(dv) && dst.contains(md) == false) {
                dst.add(md);
            }
        }
        return dst;
    }


    /**
     * Filter the MessageDelveries with the parameter keys and insert them in the parameter dst list of {@link MessageDelivery}s
     *
     * @param src  - the src list of {@link MessageDelivery}s to be filtered
     * @param dst  - the output list of {@link MessageDelivery}s
     * @param keys - the keys of {@link MessageDelivery}s to be filtered
     * @return the dst list of {@link MessageDelivery}s containing the filtered {@link MessageDelivery}s by keys
     */
    public static final List<MessageDelivery> filter(HashMap<String, MessageDelivery> src, List<MessageDelivery> dst, List<String> keys) {
        // Keys missing from src are skipped. A key listed twice adds its delivery twice, as there
        // is no duplicate check here.
        for (String key : keys) {
            final MessageDelivery md = src.get(key);
            if (md != null) {
                dst.add(md);
            }
        }
        return dst;
    }


    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor: string, then
        // serializable enum, then long.
        out.writeString(mobileNumber);
        out.writeSerializable(deliveryVia);
        out.writeLong(modifiedOn);
    }


    private MessageDelivery(Parcel in) {
        mobileNumber = in.readString();
        deliveryVia = (MessageDelivery.DeliveryVia) in.readSerializable();
        modifiedOn = in.readLong();
    }


    // this is used to regenerate your object
    public static final Parcelable.Creator<MessageDelivery> CREATOR = new Parcelable.Creator<MessageDelivery>() {
        @Override
        public MessageDelivery createFromParcel(Parcel in) {
            return new MessageDelivery(in);
        }


        @Override
        public MessageDelivery[] newArray(int size) {
            return new MessageDelivery[size];
        }
    };

}

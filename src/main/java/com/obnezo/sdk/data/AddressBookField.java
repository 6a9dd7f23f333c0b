package com.obnezo.sdk.data;

/**
 * The {@link AddressBookField} class represents one row of a device contact's ContactsContract Data
 * table: a phone number, an email address or a web page of an {@link AddressBookContact}.
 * <p>
 * The meaning of the two values depends on the MIME type:
 * <ul>
 * <li>Phone: value1 is the number as entered by the user, value2 the normalized E.164 number, or
 * null when the number could not be normalized.</li>
 * <li>Email: value1 and value2 both hold the address.</li>
 * <li>Website: value1 and value2 both hold the URL.</li>
 * </ul>
 * The UI shows value1 for phones but dials, mails and opens value2.
 */
public final class AddressBookField {

    /**
     * The {@link AddressBookField}'s MIME type, one of the CONTENT_ITEM_TYPE constants of
     * ContactsContract.CommonDataKinds Phone, Email or Website
     */
    public String mimeType;

    /**
     * The {@link AddressBookField}'s type, e.g. Phone.TYPE_MOBILE or Email.TYPE_WORK
     */
    public int type;

    /**
     * The {@link AddressBookField}'s custom label (type TYPE_CUSTOM), otherwise null
     */
    public String label;

    /**
     * The {@link AddressBookField}'s displayed value: the number as entered, the email address or
     * the URL
     */
    public String value1;

    /**
     * The {@link AddressBookField}'s usable value: the normalized E.164 number (may be null), the
     * email address or the URL
     */
    public String value2;


    public AddressBookField() {
    }


    /**
     * Create a new {@link AddressBookField}
     *
     * @param mimeType - the {@link AddressBookField}'s MIME type
     * @param type     - the {@link AddressBookField}'s type
     * @param label    - the {@link AddressBookField}'s custom label, may be null
     * @param value1   - the {@link AddressBookField}'s displayed value
     * @param value2   - the {@link AddressBookField}'s usable value, may be null
     */
    public AddressBookField(String mimeType, int type, String label, String value1, String value2) {
        this.mimeType = mimeType;
        this.type = type;
        this.label = label;
        this.value1 = value1;
        this.value2 = value2;
    }


    /**
     * Convert the {@link AddressBookField} object into a printable string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AddressBookField[mimeType=").append(mimeType)
                .append(", type=").append(type)
                .append(", label=").append(label)
                .append(", value1=").append(value1)
                .append(", value2=").append(value2)
                .append("]");
        return sb.toString();
    }
}

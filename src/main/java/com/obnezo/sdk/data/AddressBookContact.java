package com.obnezo.sdk.data;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link AddressBookContact} class represents a contact of the device address book, with its
 * phone numbers, email addresses and web pages as {@link AddressBookField}s. Instances are built by
 * AddressBookManager.
 */
public final class AddressBookContact {

    /**
     * The {@link AddressBookContact}'s ContactsContract lookup key, never null for a contact built
     * by AddressBookManager
     */
    public String lookupKey;

    /**
     * The {@link AddressBookContact}'s given name, may be null. When the contact has no structured
     * name, this holds the address book's display name.
     */
    public String givenName;

    /**
     * The {@link AddressBookContact}'s family name, may be null
     */
    public String familyName;

    /**
     * The {@link AddressBookContact}'s photo uri, null when the contact has no photo
     */
    public Uri avatarUri;

    /**
     * The {@link AddressBookContact}'s phone, email and website fields, in address book order
     */
    public List<AddressBookField> fields = new ArrayList<AddressBookField>();


    public AddressBookContact() {
    }


    /**
     * Add the fields of the given MIME type to out, in address book order
     *
     * @param mimeType - the MIME type, e.g. Phone.CONTENT_ITEM_TYPE
     * @param out      - the output list, which is appended to and not cleared
     * @return the out list
     */
    public List<AddressBookField> getFields(String mimeType, List<AddressBookField> out) {
        if (fields != null && mimeType != null) {
            for (AddressBookField field : fields) {
                if (mimeType.equals(field.mimeType)) {
                    out.add(field);
                }
            }
        }
        return out;
    }


    /**
     * Add the normalized (E.164) phone numbers of the {@link AddressBookContact} to out. Phones
     * whose number could not be normalized are skipped, and a number already in out is not added
     * again.
     *
     * @param out - the output list, which is appended to and not cleared
     * @return the out list
     */
    public ArrayList<String> getNormalizedNumbers(ArrayList<String> out) {
        if (fields != null) {
            for (AddressBookField field : fields) {
                if (Phone.CONTENT_ITEM_TYPE.equals(field.mimeType)
                        && field.value2 != null
                        && field.value2.length() > 0
                        && !out.contains(field.value2)) {
                    out.add(field.value2);
                }
            }
        }
        return out;
    }


    /**
     * The display name is the given and the family name separated by a space. Without a name the
     * first phone number as entered is used, then the first email address, else an empty string.
     *
     * @return the {@link AddressBookContact}'s display name, never null
     */
    public String getDisplayName() {
        String name = getName();
        if (name.length() > 0) {
            return name;
        }

        String phone = getFirstValue(Phone.CONTENT_ITEM_TYPE, false);
        if (phone != null) {
            return phone;
        }
        String email = getFirstValue(Email.CONTENT_ITEM_TYPE, true);
        if (email != null) {
            return email;
        }
        return "";
    }


    /**
     * The initials are taken from the given and family name only (see
     * {@link ValueUtils#getInitials(String)}), so a contact known only by a number has none.
     *
     * @return the {@link AddressBookContact}'s initials, an empty string when there are none, never
     * null
     */
    public String getInitials() {
        return ValueUtils.getInitials(getName());
    }


    /**
     * @return the number to send an invite SMS to: the normalized number of the first phone field,
     * or its number as entered when it has no normalized number, or null when the contact has no
     * phone number
     */
    public String getPrimaryMobileNumber() {
        if (fields != null) {
            for (AddressBookField field : fields) {
                if (Phone.CONTENT_ITEM_TYPE.equals(field.mimeType)) {
                    if (field.value2 != null && field.value2.length() > 0) {
                        return field.value2;
                    }
                    if (field.value1 != null && field.value1.length() > 0) {
                        return field.value1;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Convert the {@link AddressBookContact} object into a printable string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AddressBookContact[lookupKey=").append(lookupKey)
                .append(", givenName=").append(givenName)
                .append(", familyName=").append(familyName)
                .append(", avatarUri=").append(avatarUri)
                .append(", fields=").append(fields)
                .append("]");
        return sb.toString();
    }


    /**
     * @return the given and family name joined by a space and trimmed, never null
     */
    private String getName() {
        StringBuilder sb = new StringBuilder();
        if (givenName != null) {
            sb.append(givenName.trim());
        }
        if (familyName != null && familyName.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(familyName.trim());
        }
        return sb.toString();
    }


    /**
     * @return value2 (or value1) of the first field of that MIME type with a non-empty value, or null
     */
    private String getFirstValue(String mimeType, boolean useValue2) {
        if (fields != null) {
            for (AddressBookField field : fields) {
                if (mimeType.equals(field.mimeType)) {
                    String value = useValue2 ? field.value2 : field.value1;
                    if (value != null && value.trim().length() > 0) {
                        return value.trim();
                    }
                }
            }
        }
        return null;
    }
}

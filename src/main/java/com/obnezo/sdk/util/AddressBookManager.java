package com.obnezo.sdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads the device address book through ContactsContract and watches it for changes. Needs the
 * READ_CONTACTS permission; without it the address book reads as empty.
 * <p>
 * A contact is read from two tables: the Contacts table gives the lookup key, display name and
 * photo, the Data table gives the structured name, phone numbers, email addresses and web pages,
 * matched to the contact by lookup key (or contact id). A contact that only appears in the Data
 * table is taken from there. Contacts holding the user's own mobile number are the user, and are
 * left out.
 */
public final class AddressBookManager {
    private static final String TAG = "idtm_AddressBookManager";

    /**
     * The Data MIME types read into an {@link AddressBookContact}
     */
    private static final String[] MIME_TYPES = {
            StructuredName.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE,
            Email.CONTENT_ITEM_TYPE,
            Website.CONTENT_ITEM_TYPE
    };

    private static final String[] CONTACTS_PROJECTION = {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_URI,
            Contacts.PHOTO_THUMBNAIL_URI
    };

    /**
     * DATA1 is Phone.NUMBER, Email.ADDRESS, Website.URL and StructuredName.DISPLAY_NAME; DATA2 is
     * the type or StructuredName.GIVEN_NAME; DATA3 the label or StructuredName.FAMILY_NAME; DATA4
     * is Phone.NORMALIZED_NUMBER.
     */
    private static final String[] DATA_PROJECTION = {
            Data.CONTACT_ID,
            Data.LOOKUP_KEY,
            Data.MIMETYPE,
            Data.DISPLAY_NAME_PRIMARY,
            Data.PHOTO_URI,
            Data.PHOTO_THUMBNAIL_URI,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4
    };

    private final Object lock = new Object();
    private AddressBookObserver observer;
    private ContentResolver observerResolver;

    public AddressBookManager() {
    }


    /**
     * Get all contacts of the device address book, in the order of the Contacts table (sorted by
     * display name on a device).
     *
     * @param context         - the context
     * @param ownMobileNumber - the logged in user's E.164 number; contacts holding it are left
     *                        out. It also gives the region of numbers entered without country
     *                        code. May be null.
     * @return the contacts, an empty list when there are none or they cannot be read, never null
     */
    public List<AddressBookContact> getContacts(Context context, String ownMobileNumber) {
        if (context == null) {
            return new ArrayList<AddressBookContact>();
        }
        return loadContacts(context, null, -1, ownMobileNumber);
    }


    /**
     * Get one contact of the device address book, by lookup key or by contact uri.
     *
     * @param context         - the context
     * @param lookupKey       - the contact's lookup key, may be null
     * @param contactUri      - used when lookupKey is null: a contact uri such as
     *                        content://com.android.contacts/contacts/lookup/KEY/ID (the result of
     *                        a ContactsContract insert), .../contacts/ID or .../raw_contacts/ID
     * @param ownMobileNumber - the logged in user's E.164 number; the contact is not returned if it
     *                        holds it. May be null.
     * @return the contact, or null if it is not found
     */
    public AddressBookContact getContact(Context context, String lookupKey, String contactUri, String ownMobileNumber) {
        if (context == null) {
            return null;
        }

        String key = lookupKey;
        long contactId = -1;
        if (TextUtils.isEmpty(key)) {
            key = null;
            if (TextUtils.isEmpty(contactUri)) {
                return null;
            }
            ContactRef ref = resolveContactUri(context.getContentResolver(), Uri.parse(contactUri));
            if (ref == null) {
                Log.w(TAG, "getContact: unknown contact uri " + contactUri);
                return null;
            }
            key = ref.lookupKey;
            contactId = ref.contactId;
        }

        List<AddressBookContact> buf = new ArrayList<AddressBookContact>();
        if (key != null) {
            buf = loadContacts(context, key, -1, ownMobileNumber);
        }
        // A lookup key can change when contacts are joined or split, while the id of a just
        // created contact is still valid
        if (buf.isEmpty() && contactId >= 0) {
            buf = loadContacts(context, null, contactId, ownMobileNumber);
        }
        return buf.isEmpty() ? null : buf.get(0);
    }


    /**
     * Set the listener for address book changes. A ContentObserver is registered on
     * Contacts.CONTENT_URI and its descendants; a previous one is unregistered first.
     *
     * @param listener - the listener, null to stop listening
     * @param context  - the context to register with
     */
    public void setListener(AddressBookListener listener, Context context) {
        synchronized (lock) {
            if (observer != null) {
                try {
                    observerResolver.unregisterContentObserver(observer);
                } catch (RuntimeException e) {
                    Log.w(TAG, "setListener: " + e.toString());
                }
                observer = null;
                observerResolver = null;
            }

            if (listener != null && context != null) {
                ContentResolver cr = context.getContentResolver();
                AddressBookObserver o = new AddressBookObserver(listener);
                try {
                    cr.registerContentObserver(Contacts.CONTENT_URI, true, o);
                    observer = o;
                    observerResolver = cr;
                } catch (RuntimeException e) {
                    // e.g. a SecurityException without READ_CONTACTS
                    Log.w(TAG, "setListener: " + e.toString());
                }
            }
        }
    }


    /* PRIVATE METHODS */

    /**
     * Forwards every change to the listener, with the changed uri when the platform gives one
     */
    private static final class AddressBookObserver extends ContentObserver {
        private final AddressBookListener listener;

        AddressBookObserver(AddressBookListener listener) {
            super(null);
            this.listener = listener;
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            listener.onAddressBookChanged(selfChange, uri);
        }
    }


    /**
     * A contact while it is being read
     */
    private static final class Entry {
        final AddressBookContact contact = new AddressBookContact();
        long contactId = -1;
        String displayName;
        boolean hasStructuredName;
        final HashSet<String> fieldKeys = new HashSet<String>();
    }


    /**
     * A contact reference resolved from a contact uri
     */
    private static final class ContactRef {
        String lookupKey;
        long contactId = -1;
    }


    /**
     * Load the contacts matching the lookup key or the contact id, or all contacts when the key is
     * null and the id negative. Rows are also filtered here, so a provider that ignores the
     * selection gives the same result.
     */
    private List<AddressBookContact> loadContacts(Context context, String lookupKey, long contactId, String ownMobileNumber) {
        ContentResolver cr = context.getContentResolver();
        String region = getDefaultRegion(context, ownMobileNumber);

        LinkedHashMap<String, Entry> byKey = new LinkedHashMap<String, Entry>();
        HashMap<Long, Entry> byId = new HashMap<Long, Entry>();

        // 1. Contacts table: lookup key, display name, photo
        String selection = null;
        String[] selectionArgs = null;
        if (lookupKey != null) {
            selection = Contacts.LOOKUP_KEY + "=?";
            selectionArgs = new String[]{lookupKey};
        } else if (contactId >= 0) {
            selection = Contacts._ID + "=?";
            selectionArgs = new String[]{String.valueOf(contactId)};
        }
        Cursor c = query(cr, Contacts.CONTENT_URI, CONTACTS_PROJECTION, selection, selectionArgs,
                Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String key = getString(c, Contacts.LOOKUP_KEY);
                    long id = getLong(c, Contacts._ID, -1);
                    if (!matches(lookupKey, contactId, key, id) || byKey.containsKey(key)) {
                        continue;
                    }
                    Entry e = new Entry();
                    e.contact.lookupKey = key;
                    e.contactId = id;
                    e.displayName = getString(c, Contacts.DISPLAY_NAME_PRIMARY);
                    e.contact.avatarUri = getPhotoUri(c, Contacts.PHOTO_URI, Contacts.PHOTO_THUMBNAIL_URI);
                    byKey.put(key, e);
                    if (id >= 0) {
                        byId.put(id, e);
                    }
                }
            } finally {
                c.close();
            }
        }

        // 2. Data table: names, phones, emails, websites
        StringBuilder sb = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        if (lookupKey != null) {
            sb.append(Data.LOOKUP_KEY).append("=? AND ");
            args.add(lookupKey);
        } else if (contactId >= 0) {
            sb.append(Data.CONTACT_ID).append("=? AND ");
            args.add(String.valueOf(contactId));
        }
        sb.append(Data.MIMETYPE).append(" IN (");
        for (int i = 0; i < MIME_TYPES.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
            args.add(MIME_TYPES[i]);
        }
        sb.append(")");

        c = query(cr, Data.CONTENT_URI, DATA_PROJECTION, sb.toString(), args.toArray(new String[0]),
                Data.CONTACT_ID + " ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String mimeType = getString(c, Data.MIMETYPE);
                    if (!isReadMimeType(mimeType)) {
                        continue;
                    }
                    String key = getString(c, Data.LOOKUP_KEY);
                    long id = getLong(c, Data.CONTACT_ID, -1);

                    Entry e = (key != null) ? byKey.get(key) : null;
                    if (e == null && id >= 0) {
                        e = byId.get(id);
                    }
                    if (e == null) {
                        // A contact missing from the Contacts table is taken from its Data rows
                        if (key == null || !matches(lookupKey, contactId, key, id)) {
                            continue;
                        }
                        e = new Entry();
                        e.contact.lookupKey = key;
                        e.contactId = id;
                        byKey.put(key, e);
                        if (id >= 0) {
                            byId.put(id, e);
                        }
                    }
                    if (e.displayName == null) {
                        e.displayName = getString(c, Data.DISPLAY_NAME_PRIMARY);
                    }
                    if (e.contact.avatarUri == null) {
                        e.contact.avatarUri = getPhotoUri(c, Data.PHOTO_URI, Data.PHOTO_THUMBNAIL_URI);
                    }
                    addDataRow(e, c, mimeType, region);
                }
            } finally {
                c.close();
            }
        }

        // 3. Finish the contacts and leave out the user's own
        String own = normalizeOwnNumber(ownMobileNumber);
        ArrayList<AddressBookContact> result = new ArrayList<AddressBookContact>(byKey.size());
        for (Entry e : byKey.values()) {
            AddressBookContact contact = e.contact;
            if (!e.hasStructuredName && !TextUtils.isEmpty(e.displayName)) {
                // Without a structured name the display name (an organisation, a nickname,
                // possibly a number) is the only name the contact has
                contact.givenName = e.displayName.trim();
            }
            if (own != null && isOwnContact(contact, own)) {
                continue;
            }
            result.add(contact);
        }
        return result;
    }


    /**
     * Add one Data row of a read MIME type to the entry's contact. Phone numbers, email addresses
     * and URLs already added are skipped, as an aggregated contact repeats those of each of its
     * raw contacts.
     */
    private void addDataRow(Entry e, Cursor c, String mimeType, String region) {
        AddressBookContact contact = e.contact;

        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            if (!e.hasStructuredName) {
                String given = trimToNull(getString(c, StructuredName.GIVEN_NAME));
                String family = trimToNull(getString(c, StructuredName.FAMILY_NAME));
                if (given != null || family != null) {
                    contact.givenName = given;
                    contact.familyName = family;
                    e.hasStructuredName = true;
                }
            }
            return;
        }

        String value = trimToNull(getString(c, Data.DATA1));
        if (value == null) {
            return;
        }
        String label = trimToNull(getString(c, Data.DATA3));

        AddressBookField field;
        String fieldKey;
        if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            int type = getInt(c, Phone.TYPE, Phone.TYPE_OTHER);
            String normalized = trimToNull(getString(c, Phone.NORMALIZED_NUMBER));
            if (normalized == null) {
                normalized = trimToNull(MsisdnUtils.formatE164(value, region));
            }
            field = new AddressBookField(mimeType, type, type == Phone.TYPE_CUSTOM ? label : null,
                    value, normalized);
            fieldKey = normalized != null ? normalized : stripSeparators(value);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            int type = getInt(c, Email.TYPE, Email.TYPE_OTHER);
            field = new AddressBookField(mimeType, type, type == Email.TYPE_CUSTOM ? label : null,
                    value, value);
            fieldKey = value.toLowerCase(Locale.ROOT);
        } else {
            int type = getInt(c, Website.TYPE, Website.TYPE_OTHER);
            field = new AddressBookField(mimeType, type, type == Website.TYPE_CUSTOM ? label : null,
                    value, value);
            fieldKey = value;
        }

        if (e.fieldKeys.add(mimeType + "|" + fieldKey)) {
            contact.fields.add(field);
        }
    }


    /**
     * @return true if one of the contact's phone numbers is the user's own
     */
    private static boolean isOwnContact(AddressBookContact contact, String own) {
        for (AddressBookField field : contact.fields) {
            if (Phone.CONTENT_ITEM_TYPE.equals(field.mimeType) && own.equals(field.value2)) {
                return true;
            }
        }
        return false;
    }


    /**
     * @return the user's number in E.164 form, or null if there is none
     */
    private static String normalizeOwnNumber(String ownMobileNumber) {
        if (TextUtils.isEmpty(ownMobileNumber)) {
            return null;
        }
        String own = ownMobileNumber.trim();
        if (!MsisdnUtils.validateE164(own)) {
            String formatted = MsisdnUtils.formatE164(own, null);
            if (!TextUtils.isEmpty(formatted)) {
                own = formatted;
            }
        }
        return own;
    }


    /**
     * The region for numbers entered without country code: that of the user's number, else the SIM
     * country, else the default locale's country.
     *
     * @return an upper case ISO region code, or null
     */
    private static String getDefaultRegion(Context context, String ownMobileNumber) {
        String region = null;
        if (!TextUtils.isEmpty(ownMobileNumber)) {
            region = MsisdnUtils.getRegionCode(ownMobileNumber, null);
        }
        if (region == null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())) {
                    region = tm.getSimCountryIso().toUpperCase(Locale.ROOT);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getDefaultRegion: " + e.toString());
            }
        }
        if (region == null && !TextUtils.isEmpty(Locale.getDefault().getCountry())) {
            region = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
        }
        return region;
    }


    /**
     * Find the lookup key and contact id a contact uri points to. Handled are
     * contacts/lookup/KEY[/ID], contacts/ID and raw_contacts/ID; any other uri is queried for its
     * lookup key and contact id columns.
     *
     * @return the reference, or null if the uri names no contact
     */
    private ContactRef resolveContactUri(ContentResolver cr, Uri uri) {
        List<String> segments = uri.getPathSegments();
        ContactRef ref = new ContactRef();

        if (segments.size() >= 3 && "contacts".equals(segments.get(0)) && "lookup".equals(segments.get(1))) {
            ref.lookupKey = segments.get(2);
            if (segments.size() >= 4) {
                ref.contactId = parseId(segments.get(3));
            }
            return ref;
        }
        if (segments.size() >= 2 && "contacts".equals(segments.get(0)) && parseId(segments.get(1)) >= 0) {
            ref.contactId = parseId(segments.get(1));
            return ref;
        }

        Cursor c;
        if (segments.size() >= 2 && "raw_contacts".equals(segments.get(0)) && parseId(segments.get(1)) >= 0) {
            c = query(cr, Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.LOOKUP_KEY, Data.RAW_CONTACT_ID},
                    Data.RAW_CONTACT_ID + "=?", new String[]{segments.get(1)}, null);
            long rawId = parseId(segments.get(1));
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        long rowRawId = getLong(c, Data.RAW_CONTACT_ID, -1);
                        if (rowRawId >= 0 && rowRawId != rawId) {
                            continue;
                        }
                        ref.lookupKey = getString(c, Data.LOOKUP_KEY);
                        ref.contactId = getLong(c, Data.CONTACT_ID, -1);
                        break;
                    }
                } finally {
                    c.close();
                }
            }
        } else {
            c = query(cr, uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        ref.lookupKey = getString(c, Contacts.LOOKUP_KEY);
                        ref.contactId = getLong(c, Data.CONTACT_ID, -1);
                    }
                } finally {
                    c.close();
                }
            }
        }

        return (ref.lookupKey != null || ref.contactId >= 0) ? ref : null;
    }


    /**
     * @return true if a row with that lookup key and contact id belongs to the requested contact
     */
    private static boolean matches(String lookupKey, long contactId, String rowKey, long rowId) {
        if (rowKey == null) {
            return false;
        }
        if (lookupKey != null) {
            return lookupKey.equals(rowKey);
        }
        if (contactId >= 0) {
            return rowId == contactId;
        }
        return true;
    }


    private static boolean isReadMimeType(String mimeType) {
        for (String m : MIME_TYPES) {
            if (m.equals(mimeType)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Query without throwing: a missing permission or provider gives null
     */
    private static Cursor query(ContentResolver cr, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        try {
            return cr.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            Log.w(TAG, "query " + uri + ": " + e.toString());
            return null;
        }
    }


    private static Uri getPhotoUri(Cursor c, String column, String fallbackColumn) {
        String s = trimToNull(getString(c, column));
        if (s == null) {
            s = trimToNull(getString(c, fallbackColumn));
        }
        return s != null ? Uri.parse(s) : null;
    }


    /**
     * @return the column's value, or null if the column is missing or null
     */
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return null;
        }
        return c.getString(index);
    }


    private static long getLong(Cursor c, String column, long defaultValue) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return defaultValue;
        }
        try {
            return c.getLong(index);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }


    private static int getInt(Cursor c, String column, int defaultValue) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return defaultValue;
        }
        try {
            return c.getInt(index);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }


    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }


    private static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() > 0 ? s : null;
    }


    private static String stripSeparators(String number) {
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (ValueUtils.isDialable(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}

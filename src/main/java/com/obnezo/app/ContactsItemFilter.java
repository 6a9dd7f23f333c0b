package com.obnezo.app;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.obnezo.sdk.data.AddressBookField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Narrows the adapter to the contacts whose name contains the search text, or one of whose numbers
 * contains its digits; an empty search gives all contacts.
 */
public class ContactsItemFilter extends Filter {
    private static final String TAG = "app_ContactsItemFilter";

    /**
     * The serial of each adapter's newest filter: a filter is made for every search, and each
     * runs on its own thread, so an older search's result may come last; it is dropped. Used on
     * the main thread only.
     */
    private static final Map<ArrayAdapter<ContactsItem>, Integer> NEWEST = new WeakHashMap<ArrayAdapter<ContactsItem>, Integer>();
    private static int serials;

    private final int serial = ++serials;
    private final ArrayAdapter<ContactsItem> adapter;
    private final List<ContactsItem> contacts;
    private final ContactsFilterListener listener;

    /**
     * @param adapter  the adapter that shows the result
     * @param contacts all contacts; copied, as the filtering runs on another thread
     * @param listener told of each result
     */
    public ContactsItemFilter(ArrayAdapter<ContactsItem> adapter, List<ContactsItem> contacts, ContactsFilterListener listener) {
        this.adapter = adapter;
        this.contacts = new ArrayList<ContactsItem>(contacts);
        this.listener = listener;
        NEWEST.put(adapter, serial);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
        String digits = digits(text);

        List<ContactsItem> buf = new ArrayList<ContactsItem>();
        for (ContactsItem item : contacts) {
            if (text.length() == 0 || item.contact.getDisplayName().toLowerCase(Locale.getDefault()).contains(text)
                    || (digits.length() > 0 && hasNumber(item, digits))) {
                buf.add(item);
            }
        }

        FilterResults results = new FilterResults();
        results.values = buf;
        results.count = buf.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (!Integer.valueOf(serial).equals(NEWEST.get(adapter))) {
            return;
        }
        List<ContactsItem> buf = (List<ContactsItem>) results.values;
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(buf);
        adapter.notifyDataSetChanged();
        listener.onFilterResult(constraint == null ? "" : constraint.toString(), buf.size());
    }

    private static boolean hasNumber(ContactsItem item, String digits) {
        for (AddressBookField field : item.contact.fields) {
            if (Phone.CONTENT_ITEM_TYPE.equals(field.mimeType)
                    && (digits(field.value1).contains(digits) || digits(field.value2).contains(digits))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the digits of the text, with a leading '+' kept: the text is a number only if it
     * holds nothing else but separators
     */
    private static String digits(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) {
                    sb.append(c);
                } else if (c != ' ' && c != '-' && c != '(' && c != ')' && c != '/' && c != '.') {
                    return "";
                }
            }
        }
        return sb.toString();
    }
}

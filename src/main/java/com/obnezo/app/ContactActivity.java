/*
 * Hosts ContactFragment for one address book contact and answers the fragment's
 * ContactFragmentParent calls. The lookup key is read from the intent on every call; without one,
 * the activity finishes before anything else. A logged-out user stops onCreate before the layout
 * is set. The contact id comes from the "contactid" extra, with -1 when it is absent. When the id
 * is not known, getContactId looks it up by lookup key in the ContactsContract contacts table and
 * caches it in contactId.
 */
package com.obnezo.app;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.obnezo.sdk.app.AppManager;

/**
 * Shows one address book contact (extras "lookupkey" and, if known, "contactid") in a
 * {@link ContactFragment}: its numbers, e-mail addresses and web pages, chat or invite, block,
 * and Edit (button_action) in the system's contacts app.
 */
public class ContactActivity extends AppCompatActivity implements ContactFragmentParent {
    private static final String TAG = "app_ContactActivity";

    public static final String EXTRA_LOOKUP_KEY = "lookupkey";
    public static final String EXTRA_CONTACT_ID = "contactid";

    /**
     * Any negative value means unknown. A failed lookup leaves -1, so the query runs again on each
     * call until a row is found.
     */
    private long contactId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        if (TextUtils.isEmpty(getLookupKey())) {
            finish();
            return;
        }
        if (checkLoggedOut()) {
            return;
        }
        setContentView(R.layout.contact_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ContactFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getLookupKey() {
        return getIntent().getStringExtra(EXTRA_LOOKUP_KEY);
    }

    /**
     * The id is only a hint in the contact's lookup uri (Edit); without the extra it is read from
     * the address book.
     */
    @Override
    public long getContactId() {
        if (contactId < 0) {
            String key = getLookupKey();
            Cursor c = null;
            try {
                // Selects _ID and LOOKUP_KEY where LOOKUP_KEY equals the key; the column indexes 0
                // and 1 below follow this projection order.
                c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY},
                        ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{key}, null);
                // Stops at the first row whose lookup key equals the key exactly; if no row
                // matches, contactId stays -1.
                while (c != null && contactId < 0 && c.moveToNext()) {
                    if (key.equals(c.getString(1))) {
                        contactId = c.getLong(0);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getContactId: " + e.toString());
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (c != null) {
                    c.close();
                }
            }
        }
        return contactId;
    }

    @Override
    public boolean checkLoggedOut() {
        return MainActivity.checkLoggedOut(this);
    }

    @Override
    public void notifyError() {
        finish();
    }
}

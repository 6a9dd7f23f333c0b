/*
 * Lists the address book contacts by display name and opens ContactActivity with the tapped
 * contact's lookup key. A LoadTask reads the contacts off the main thread each time the screen
 * resumes, and again whenever the contact manager reports an address book change while the screen
 * is not paused. Only the newest task is tracked in loadTask, and starting a new task cancels the
 * previous one. The paused flag gates both reloading and showing, so a result that arrives after
 * onPause is dropped. The listener is added in onResume and removed in onPause, so the two calls
 * always pair up.
 */
package com.obnezo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ContactListener;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book's contacts by name, read again when the address book changes; a tap opens the
 * contact in {@link ContactActivity}.
 */
public class AddressBookActivity extends AppCompatActivity implements ContactListener {
    private static final String TAG = "app_AddressBookActivity";

    private ContactsAdapter adapter;
    private LoadTask loadTask;
    /**
     * Starts true so that change notices or load results arriving before the first onResume leave
     * the list alone.
     */
    private boolean paused = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        // When the user is logged out, onCreate ends before the layout and the adapter exist;
        // onResume repeats the same check, so it never loads into a missing adapter.
        if (MainActivity.checkLoggedOut(this)) {
            return;
        }
        setContentView(R.layout.address_book_activity);
        setTitle(R.string.app_title_contacts);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new ContactsAdapter(this);
        ListView lv = findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AddressBookActivity.this, ContactActivity.class);
                // ContactActivity finishes at once when this lookup key is empty.
                intent.putExtra(ContactActivity.EXTRA_LOOKUP_KEY, adapter.getItem(position).lookupKey);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns before registering or loading when the activity is finishing or the user is
        // logged out, which keeps the unset adapter out of use.
        if (isFinishing() || MainActivity.checkLoggedOut(this)) {
            return;
        }
        paused = false;
        AppManager.getContactManager().addListener(this);
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // The contact manager may be null here, so the removal is guarded; onResume registers
        // without such a guard.
        if (AppManager.getContactManager() != null) {
            AppManager.getContactManager().removeListener(this);
        }
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an in-flight
            // read never reaches show after the pause.
            loadTask.cancel(true);
            loadTask = null;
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
    public void onAddressBookChanged(boolean selfChange, Uri uri) {
        // Notices that arrive while paused are ignored, because onResume reloads anyway.
        if (!paused) {
            load();
        }
    }

    /**
     * The list depends only on the address book, so the other ContactListener callbacks do
     * nothing.
     */
    @Override
    public void onContactsStored(List<Contact> contacts) {
    }

    @Override
    public void onContactRequestFinished(AppRequest request, Bundle values) {
    }

    @Override
    public void onContactRequestFailed(AppRequest request, RequestError error) {
    }

    @Override
    public void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries) {
    }

    private void load() {
        // Cancelling keeps rapid change notices from stacking reads. A cancelled task that still
        // finishes is also ignored by the loadTask == this check in onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTask();
        // The thread pool executor lets this read run beside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void show(List<AddressBookContact> contacts) {
        // With notifications off, clear and addAll do not each redraw the list; the single
        // notifyDataSetChanged below does it, and that call turns notify-on-change back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(contacts);
        adapter.notifyDataSetChanged();
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        // The empty view shows only when the read found no contacts; a null read has already been
        // turned into an empty list by onPostExecute.
        findViewById(R.id.empty).setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static class ContactsAdapter extends ArrayAdapter<AddressBookContact> {

        ContactsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<AddressBookContact>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            String name = getItem(position).getDisplayName();
            // An empty display name would give a blank row, so the app_name_empty text is shown
            // instead.
            tv.setText(name.length() == 0 ? getContext().getString(R.string.app_name_empty) : name);
            return tv;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, List<AddressBookContact>> {

        @Override
        protected List<AddressBookContact> doInBackground(Void... params) {
            return AppManager.getContactManager().getAddressBookContacts();
        }

        @Override
        protected void onPostExecute(List<AddressBookContact> contacts) {
            // Clears the field only if it still holds this task, so a newer task started meanwhile
            // stays tracked and can be cancelled.
            if (loadTask == this) {
                loadTask = null;
            }
            if (!paused) {
                show(contacts != null ? contacts : new ArrayList<AddressBookContact>());
            }
        }
    }
}

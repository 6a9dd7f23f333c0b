/*
 * Builds a contact picker that lets the user choose address-book contacts, each with a specific
 * delivery number, to start a new conversation or add to an existing one. On every resume an
 * InitTask loads the user, stored message deliveries and address-book contacts off the main
 * thread, wraps each contact in a ContactsItem, and hands the result back to the main thread. Two
 * adapters share the items: one shows the filtered full list, the other shows only items whose
 * messageDelivery is set, and a radio selector swaps which one the list shows. Tapping a contact
 * whose delivery type is still unknown starts a ContactManager refresh, and the listener callbacks
 * finish the selection. Contacts that cannot be reached get an SMS invite instead. The action
 * button hands the selection to another activity, and the host activity must implement
 * SelectContactsFragmentParent.
 */
package com.obnezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.permissions.PermissionManager;
import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ContactListener;
import com.obnezo.sdk.app.ContactManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.MessageDelivery.DeliveryVia;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class SelectContactsFragment extends ListFragment implements ContactListener, ListDialogListener, ContactsFilterListener
{
    /**
     * Log tag, used only when sending an invite SMS fails.
     */
    private static final String TAG = "app_" + SelectContactsFragment.class.getSimpleName();

    /**
     * Request codes told apart in onActivityResult: the first two finish the screen with a
     * conversation id, the third records a newly created contact.
     */
    private static final int REQ_CREATE_CONVERSATION = 16;
    private static final int REQ_ADD_CONTACTS = 17;
    private static final int REQ_CREATE_CONTACT = 18;

    /**
     * Action of the broadcast fired when an invite SMS has been handed off; it must match the
     * IntentFilter registered in onResume, or no result toast appears.
     */
    private static final String SMS_SENT_INTENT = "SMS_SENT";

    /**
     * URI of a contact just created in the contacts editor. onActivityResult runs before onResume,
     * so a value set there is passed to that resume's InitTask, and handleInitTaskResult clears it
     * again.
     */
    private String contactUri;
    /**
     * True once an InitTask result has been applied; until then delivery and address-book
     * callbacks only store data and do not touch the lists.
     */
    private boolean initialized;
    /**
     * Non-null only while a load is running; onPostExecute and onCancelled reset it so
     * onAddressBookChanged can start another.
     */
    private InitTask initTask;
    private boolean paused;
    private SelectContactsFragmentParent fragmentParent;
    private User user;
    /**
     * Full, sorted list of items; the filter reads from it and a reload replaces it.
     */
    private List<ContactsItem> contacts;
    /**
     * Backing list of contactsAdapter, holding only the items that pass the current filter text.
     */
    private List<ContactsItem> contactsAdapterList;
    /**
     * Backing list of selectedAdapter; every entry has a non-null messageDelivery that was chosen
     * by the user.
     */
    private List<ContactsItem> selectedAdapterList;
    /**
     * Known deliveries keyed by mobile number; a later delivery for the same number replaces the
     * earlier one.
     */
    private HashMap<String, MessageDelivery> msgDeliveries;
    /**
     * Candidate deliveries shown in the number-choice dialog, indexed the same way as the dialog's
     * items.
     */
    private List<MessageDelivery> pendingList;
    /**
     * Item waiting for either a refresh request or a number choice to complete its selection.
     */
    private ContactsItem pendingItem;
    private Comparator<ContactsItem> comparator = new ContactsComparator();
    private ContactsAdapter contactsAdapter;
    private ContactsAdapter selectedAdapter;
    private LinearLayout addThisContactLayout;
    /**
     * Last decision of onFilterResult, reapplied when switching back to the all-contacts tab.
     */
    private boolean showAddThisContactLayout;
    private TextWatcher filterTextWatcher;
    /**
     * Outstanding delivery refresh started by a tap; while it is set, list taps are ignored and
     * only a callback for this exact request is acted on.
     */
    private AppRequest request;
    private BroadcastReceiver smsSentReceiver;
    private EditText searchEditText;

    public static SelectContactsFragment newInstance()
    {
        return new SelectContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The lists are created here, before onActivityCreated wraps them in adapters, so each
        // adapter keeps working on the same list instance.
        contacts = new ArrayList<>();
        contactsAdapterList = new ArrayList<>();
        selectedAdapterList = new ArrayList<>();
        msgDeliveries = new HashMap<>();
        filterTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-filters on every keystroke; the result comes back through onFilterResult.
                contactsAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // SelectContactsFragmentParent.
        fragmentParent = (SelectContactsFragmentParent) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        addThisContactLayout = (LinearLayout) getView().findViewById(R.id.add_this_contact);
        addThisContactLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleAddThisContact();
            }
        });

        searchEditText = (EditText) getView().findViewById(R.id.filter_contacts);
        searchEditText.addTextChangedListener(filterTextWatcher);

        // The selector and the action button are looked up in the activity's layout, not in this
        // fragment's own view.
        RadioGroup rg = (RadioGroup) getActivity().findViewById(R.id.selector);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                handleSelectorChanged(checkedId);
            }
        });

        Button b = (Button) getActivity().findViewById(R.id.button_action);
        // With a conversation id the button adds to that conversation; without one it creates a
        // new conversation.
        b.setText(fragmentParent.getConversationId() != null ? R.string.app_button_add : R.string.app_button_create);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleButtonAction();
            }
        });

        // Both adapters use the same row layout and differ only in their backing list; the full
        // list is shown first.
        contactsAdapter = new ContactsAdapter(getActivity(), R.layout.selectcontacts_item, contactsAdapterList);
        selectedAdapter = new ContactsAdapter(getActivity(), R.layout.selectcontacts_item, selectedAdapterList);
        setListAdapter(contactsAdapter);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The paused flag makes callbacks that arrive late skip their UI work.
        paused = true;
        contactUri = null;

        ContactManager cm = AppManager.getContactManager();
        cm.removeListener(this);

        // Paired with the registration in onResume; a new receiver is made on each resume.
        getActivity().unregisterReceiver(smsSentReceiver);

        if (initTask != null)
        {
            // Interrupts the load; onCancelled then clears initTask, so handleInitTaskResult never
            // runs for it.
            initTask.cancel(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        paused = false;
        // Resetting initialized means delivery callbacks that arrive before the reload finishes
        // only fill the map.
        initialized = false;
        // Drops any refresh that was outstanding, so its later callback no longer matches and is
        // ignored.
        request = null;

        setLoading(false);

        ContactManager cm = AppManager.getContactManager();
        cm.addListener(this);

        smsSentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The result code of the SMS-sent broadcast tells success from failure; RESULT_OK
                // shows the sent toast, any other code shows the failure toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getActivity(), getString(R.string.app_invite_sent), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), getString(R.string.app_invite_failed), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        getActivity().registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT_INTENT));

        initTask = new InitTask();

        // On Honeycomb and later, AsyncTask runs tasks serially by default, so the thread pool is
        // requested explicitly; older releases already use a pool with plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactUri);
        }
        else
        {
            initTask.execute(contactUri);
        }
    }

    @Override
    public void onContactRequestFinished(AppRequest request, Bundle values)
    {
        // Only the refresh started by handleSelectContact is matched; refresh is false here
        // because the deliveries were just refreshed.
        if (!paused && request.equals(this.request))
        {
            this.request = null;

            setLoading(false);
            selectMessageDelivery(pendingItem, false);
        }
    }

    @Override
    public void onContactRequestFailed(AppRequest request, RequestError error)
    {
        // The parent's logged-out check runs first; when it returns true, no warning dialog is
        // shown.
        if (!paused && !fragmentParent.checkLoggedOut() && request.equals(this.request))
        {
            this.request = null;

            setLoading(false);
            showWarningDialog(R.string.app_dialog_contact_delivery_failed);
        }
    }

    @Override
    public void onContactsStored(List<Contact> contacts)
    {
    }

    @Override
    public void onAddressBookChanged(boolean selfChange, Uri uri)
    {
        // A reload runs only after the first result has been applied and when no load is running;
        // no URI is passed, so the contact slot of the result is null.
        if (!paused && initialized && initTask == null)
        {
            initTask = new InitTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                initTask.execute();
            }
        }
    }

    @Override
    public void onMessageDeliveriesStored(List<MessageDelivery> list)
    {
        // Stored even while paused or loading, so the next reload or bind sees these deliveries.
        for (MessageDelivery md : list)
        {
            msgDeliveries.put(md.mobileNumber, md);
        }

        if (!paused && initialized)
        {
            // Deliveries can change an item's delivery type and so its sort group, so both the
            // full list and the visible adapter list are re-sorted.
            updateContactsItems();
            Collections.sort(contacts, comparator);
            contactsAdapter.sort(comparator);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    private void setLoading(boolean val)
    {
        View progressBar = getView().findViewById(R.id.progressbar);
        if (val)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void updateContactsItems()
    {
        // Scratch list reused by each item's update to avoid allocating per contact.
        List<MessageDelivery> mdBuf = new ArrayList<>();

        // The selection is rebuilt from scratch: only items that still hold a messageDelivery
        // after update are added back.
        selectedAdapter.clear();

        for (ContactsItem item : contacts)
        {
            mdBuf.clear();
            item.update(msgDeliveries, mdBuf);

            if (item.messageDelivery != null)
            {
                selectedAdapter.add(item);
            }
        }

        fragmentParent.setSelectedCounter(selectedAdapter.getCount());
    }

    @Override
    public void onListDialogClicked(String title, String tag, ListDialogItem item)
    {
        // contacts.contains(pendingItem) guards against a reload having replaced the list while
        // the dialog was open.
        if (contacts.contains(pendingItem) && pendingList != null && pendingList.size() >= item.action - 1)
        {
            // item.action is the index given in showSelectionDialog, so it addresses the same
            // entry in pendingList.
            pendingItem.messageDelivery = pendingList.get(item.action);

            selectedAdapter.add(pendingItem);
            fragmentParent.setSelectedCounter(selectedAdapter.getCount());
            selectedAdapter.notifyDataSetChanged();
            contactsAdapter.notifyDataSetChanged();

            pendingItem = null;
            pendingList = null;
        }
    }

    private void handleButtonAction()
    {
        String id = fragmentParent.getConversationId();
        ArrayList<Contact> originalContacts = fragmentParent.getOriginalContacts();
        if (id != null)
        {
            // modify existing conversation
            handleAddContacts(id, originalContacts);
        }
        else
        {
            // we create a new conversation
            handleCreateConversation();
        }
    }

    private void handleAddContacts(String id, ArrayList<Contact> originalContacts)
    {
        if (selectedAdapter.getCount() == 0)
        {
            showWarningDialog(R.string.app_dialog_conversation_non_selected);
        }
        else if (originalContacts != null && originalContacts.size() == 2)
        {
            ArrayList<Contact> contacts = getSelectedContacts();
            contacts.addAll(originalContacts);
            Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
            intent.putExtra("contacts", contacts);
            startActivityForResult(intent, REQ_CREATE_CONVERSATION);
        }
        else
        {
            Intent intent = new Intent(getActivity(), AddContactsActivity.class);
            intent.putExtra("contacts", getSelectedContacts());
            intent.putExtra("conversationid", id);
            startActivityForResult(intent, REQ_ADD_CONTACTS);
        }
    }

    private ArrayList<Contact> getSelectedContacts()
    {
        ArrayList<Contact> buf = new ArrayList<Contact>();

        for (ContactsItem item : selectedAdapterList)
        {
            // Each contact is rebuilt with the number of its chosen delivery, not its primary
            // number, and with a null first argument.
            buf.add(new Contact(null, item.contact.givenName, item.contact.familyName, item.messageDelivery.mobileNumber));
        }

        return buf;
    }

    private void handleCreateConversation()
    {
        if (selectedAdapter.getCount() == 0)
        {
            showWarningDialog(R.string.app_dialog_conversation_non_selected);
        }
        else
        {
            ArrayList<Contact> contacts = getSelectedContacts();
            Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
            intent.putExtra("contacts", contacts);
            startActivityForResult(intent, REQ_CREATE_CONVERSATION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            switch (requestCode)
            {
                case REQ_CREATE_CONVERSATION:
                case REQ_ADD_CONTACTS:
                    // Both flows end the same way: the returned conversation id is passed to the
                    // parent.
                    fragmentParent.notifyFinished(data != null ? data.getStringExtra("conversationid") : null);
                    break;
                case REQ_CREATE_CONTACT:
                    Uri uri = data.getData();
                    if (uri != null)
                    {
                        // Kept for the InitTask that onResume starts right after this result.
                        contactUri = uri.toString();
                    }
                    break;
            }
        }
    }

    private void filter()
    {
        EditText et = (EditText) getView().findViewById(R.id.filter_contacts);
        // Reapplies the current search text, which also refills contactsAdapter from the contacts
        // list.
        contactsAdapter.getFilter().filter(et.getText());
    }

    private void handleCreateNewContact()
    {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        startActivityForResult(intent, REQ_CREATE_CONTACT);
    }

    private void handleSelectorChanged(int id)
    {
        ListView lv = getListView();
        View v = getView();
        View fl = v.findViewById(R.id.filter_layout);
        View ev = v.findViewById(R.id.empty);

        // The left tab shows all contacts with the search field and no empty view; the right tab
        // shows the selection with an empty view, and the add-contact row is hidden there.
        if (id == R.id.selector_left)
        {
            fl.setVisibility(View.VISIBLE);
            ev.setVisibility(View.GONE);
            lv.setEmptyView(null);
            lv.setAdapter(contactsAdapter);
            // Restores the add-contact row to what the last filter result decided.
            toggleAddThisContactLayout();
        }
        else if (id == R.id.selector_right)
        {
            fl.setVisibility(View.GONE);
            ev.setVisibility(View.VISIBLE);
            lv.setEmptyView(ev);
            lv.setAdapter(selectedAdapter);
            addThisContactLayout.setVisibility(View.GONE);
            // The search field is hidden on this tab, so the keyboard is dismissed.
            closeKeyboard();
        }
    }

    private void handleInitTaskResult(List<Object> list)
    {
        // A null list means the load found no user or a manager returned null, and the current
        // data is left as it was.
        if (!paused && list != null)
        {
            // Result slots follow doInBackground: 0 user, 1 delivery map, 2 items, 3 contact
            // resolved from contactUri.
            user = (User) list.get(0);

            @SuppressWarnings("unchecked")
            HashMap<String, MessageDelivery> map = (HashMap<String, MessageDelivery>) list.get(1);
            msgDeliveries.putAll(map);

            @SuppressWarnings("unchecked")
            List<ContactsItem> items = (List<ContactsItem>) list.get(2);
            contacts = items;
            Collections.sort(contacts, comparator);

            // Cleared and then refilled by filter() from the new contacts list.
            contactsAdapter.clear();

            // A reload drops the whole selection and resets the counter to zero.
            selectedAdapter.clear();
            fragmentParent.setSelectedCounter(0);
            filter();

            initialized = true;

            // A non-empty contactUri means the user is returning from creating a contact; if that
            // contact could not be loaded, a warning is shown.
            if (!TextUtils.isEmpty(contactUri))
            {
                contactUri = null;

                AddressBookContact abc = (AddressBookContact) list.get(3);
                if (abc == null)
                {
                    showWarningDialog(R.string.app_dialog_contact_missing);
                }
            }
        }
    }

    private void setAvatar(AddressBookContact contact, ImageView imageView)
    {
        Picasso picasso = Picasso.with(getActivity());

        // Rows are recycled, so loads for this contact's tag and for this view are cancelled and
        // the old image cleared before a new load.
        picasso.cancelTag(contact.lookupKey);
        picasso.cancelRequest(imageView);
        imageView.setImageDrawable(null);

        if (contact.avatarUri != null)
        {
            // The lookup key tags the request so the next bind can cancel it; the avatar is
            // cropped to the small avatar size and drawn as a circle.
            picasso.load(contact.avatarUri).noPlaceholder().resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height).centerCrop().tag(contact.lookupKey)
                    .transform(new CircleTransform()).into(imageView);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Taps are ignored while a delivery refresh is outstanding.
        if (request == null)
        {
            @SuppressWarnings("unchecked")
            ArrayAdapter<ContactsItem> adapter = (ArrayAdapter<ContactsItem>) l.getAdapter();
            ContactsItem c = adapter.getItem(position);

            if (c != null)
            {
                // An unselected item starts selection, which may finish later; a selected item is
                // deselected and removed from the selection at once.
                if (c.messageDelivery == null)
                {
                    handleSelectContact(c, v);
                }
                else
                {
                    c.messageDelivery = null;
                    selectedAdapter.remove(c);
                }

                fragmentParent.setSelectedCounter(selectedAdapter.getCount());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the keyboard opened by the search field; nothing happens if either the service or the
     * field is missing.
     */
    private void closeKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && searchEditText != null)
        {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void showWarningDialog(int msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(msg);
        // Both handlers are empty; closing or cancelling only dismisses the dialog.
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        builder.show();
    }

    private void handleSelectContact(final ContactsItem item, View view)
    {
        // A null deliveryVia means the delivery type is unknown yet, so the deliveries of all this
        // contact's numbers are refreshed and the selection finishes in onContactRequestFinished.
        if (item.deliveryVia == null)
        {
            setLoading(true);
            ContactManager cm = AppManager.getContactManager();
            request = cm.refreshMessageDeliveries(item.normalizedNumbers);
            pendingItem = item;
        }
        else
        {
            selectMessageDelivery(item, true);
        }
    }

    private boolean checkSmsConversation()
    {
        // Returns true as soon as one selected item uses a delivery other than IP.
        boolean val = false;

        for (ContactsItem item : selectedAdapterList)
        {
            if (item.messageDelivery != null && item.messageDelivery.deliveryVia != DeliveryVia.IP)
            {
                val = true;
                break;
            }
        }

        return val;
    }

    private void sendInviteSMS(ContactsItem item)
    {
        try
        {
            SmsManager smsManager = SmsManager.getDefault();
            // With no user loaded, an empty string is put into the invite text.
            String userName = user == null ? "" : user.getDisplayName();
            String sms = String.format(getString(R.string.app_invite_sms_content), userName);
            // Broadcasts SMS_SENT_INTENT once the message is handed off, which the receiver from
            // onResume turns into a toast.
            PendingIntent piSent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(SMS_SENT_INTENT), 0);

            // NOTE: here, we don't use more than one message to send an invitation SMS
            smsManager.sendTextMessage(item.contact.getPrimaryMobileNumber(), null, sms, piSent, null);
        }
        catch (Exception e)
        {
            // Any failure, including from the SMS manager, ends in a toast and a log line; nothing
            // is thrown to the caller.
            Toast.makeText(getActivity(), getString(R.string.app_invite_failed), Toast.LENGTH_SHORT).show();
            Log.w(TAG, "sendInviteSMS: " + e.toString());
        }
    }

    private void handleInviteContact(final ContactsItem item)
    {
        // When permission was just requested, nothing happens, so the dialog is not shown on this
        // tap; any other result not listed opens the invite dialog.
        switch (PermissionManager.validate(getActivity(), Manifest.permission.SEND_SMS, 0))
        {
            case PermissionManager.PERMISSION_UNAVAILABLE:
            case PermissionManager.PERMISSION_DENIED:
                Toast.makeText(getActivity(), getString(R.string.app_invite_permission_error), Toast.LENGTH_SHORT).show();
                break;
            case PermissionManager.PERMISSION_REQUESTED:
                break;
            default:
                showInviteDialog(item);
        }
    }

    private void showInviteDialog(final ContactsItem item)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.app_dialog_invite_message);
        builder.setPositiveButton(R.string.app_button_send, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                sendInviteSMS(item);
            }
        });
        builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        builder.show();
    }

    private void selectMessageDelivery(ContactsItem item, boolean refresh)
    {
        // Narrows all known deliveries to this contact's numbers, then to those matching the
        // contact's delivery type.
        List<MessageDelivery> contactDeliveries = MessageDelivery.filter(msgDeliveries, new ArrayList<MessageDelivery>(), item.normalizedNumbers);
        List<MessageDelivery> mdBuf = MessageDelivery.filter(contactDeliveries, new ArrayList<MessageDelivery>(), item.deliveryVia);

        switch (item.deliveryVia)
        {
            // An unknown or not-allowed delivery type cannot be selected, so the contact is
            // offered an invite instead.
            case UNKNOWN:
            case NOT_ALLOWED:
                handleInviteContact(item);
                break;

            case IP:
            case SMS:
                // More than one matching number opens a choice, and the selection then finishes in
                // onListDialogClicked; a single match is selected directly.
                if (mdBuf.size() > 1)
                {
                    showSelectionDialog(item, mdBuf);
                }
                else
                {
                    item.messageDelivery = mdBuf.get(0);
                    selectedAdapter.add(item);
                }
                break;
        }

        contactsAdapter.notifyDataSetChanged();

        selectedAdapter.notifyDataSetChanged();
        fragmentParent.setSelectedCounter(selectedAdapter.getCount());

        // A background refresh keeps stored deliveries current; its result comes through
        // onMessageDeliveriesStored, and since the request is not kept, onContactRequestFinished
        // ignores it.
        if (refresh && item.normalizedNumbers.size() > 0)
        {
            ContactManager cm = AppManager.getContactManager();
            cm.refreshMessageDeliveries(item.normalizedNumbers);
        }
    }

    private void showSelectionDialog(ContactsItem item, List<MessageDelivery> buf)
    {
        // Saved so onListDialogClicked can map the chosen index back to a delivery for this item.
        pendingList = buf;
        pendingItem = item;

        Resources res = getResources();
        ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
        for (int i = 0, e = buf.size(); i < e; i++)
        {
            MessageDelivery md = buf.get(i);
            // The dialog item's action is its index i and its label is the mobile number.
            items.add(new ListDialogItem(i, md.mobileNumber));
        }

        ListDialogFragment f = ListDialogFragment.newInstance(res.getString(R.string.app_title_select_number), item.contact.lookupKey, items);
        // The target fragment lets the dialog report the choice back to this fragment.
        f.setTargetFragment(this, 0);
        f.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.selectcontacts_fragment, container, false);
    }

    /**
     * Row views cached in each row's tag so findViewById runs only once per row.
     */
    class ViewHolder
    {
        TextView title;
        TextView initials;
        CheckBox checkBox;
        ImageView image;
        ImageButton badge;
        Button invite;
    }

    private void fillContactView(View row, ContactsItem c)
    {
        // A recycled row already carries its holder; a new row gets one built and stored here.
        ViewHolder holder = (ViewHolder) row.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.image = (ImageView) row.findViewById(R.id.avatar);
            holder.initials = (TextView) row.findViewById(R.id.initials);
            holder.checkBox = (CheckBox) row.findViewById(R.id.checkbox);
            holder.badge = (ImageButton) row.findViewById(R.id.badge);
            holder.invite = (Button) row.findViewById(R.id.invite);
            row.setTag(holder);
        }

        Resources res = getResources();

        String val = c.contact.getDisplayName();
        // Empty names and empty initials fall back to placeholder strings; initials are
        // upper-cased.
        holder.title.setText(val.length() == 0 ? res.getString(R.string.app_name_empty) : val);

        val = c.contact.getInitials();
        holder.initials.setText((val.length() == 0 ? res.getString(R.string.app_initials_title_empty) : val).toUpperCase());

        // The checkbox mirrors whether a delivery has been chosen.
        holder.checkBox.setChecked(c.messageDelivery != null);

        setAvatar(c.contact, holder.image);

        // A badge resource of -1 means no badge, and the invite button is shown in its place.
        int r = c.getBadgeResource();
        if (r == -1)
        {
            holder.badge.setVisibility(View.GONE);
            holder.invite.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setImageResource(r);
            holder.invite.setVisibility(View.GONE);
        }
    }

    private void handleAddThisContact()
    {
        String s = searchEditText.getText().toString();
        String phone = null;
        String name = null;
        // Text whose first character is + or a digit, followed by at least one more digit, becomes
        // a phone number, so "+4912" is a phone; anything else, including a lone "+", becomes a
        // name.
        if (Pattern.matches("(^[+\\d])\\d+", s))
        {
            phone = s;
        }
        else
        {
            name = s;
        }
        handleCreateNewContact(phone, name);
    }

    private void handleCreateNewContact(String phone, String name)
    {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (!TextUtils.isEmpty(phone))
        {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }
        if (!TextUtils.isEmpty(name))
        {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        // Asks the contacts editor to return here once the contact is saved, so REQ_CREATE_CONTACT
        // comes back.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, REQ_CREATE_CONTACT);
    }

    private class ContactsComparator implements Comparator<ContactsItem>
    {
        @Override
        public int compare(ContactsItem lc, ContactsItem rc)
        {
            // Items are sorted by delivery group first, then by name.
            int dc = compare(lc.deliveryVia, rc.deliveryVia);

            if (dc == 0)
            {
                String lcdn = lc.contact.getDisplayName();
                String rcdn = rc.contact.getDisplayName();
                char cl = 0;
                char cr = 0;
                boolean ld = false;
                boolean rd = false;

                // Names starting with an ASCII letter come first, then names starting with a
                // dialable character, then the rest; for example "bob" sorts before "+49", which
                // sorts before "#x".
                if (!TextUtils.isEmpty(lcdn))
                {
                    cl = lcdn.charAt(0);
                    ld = (cl >= 'a' && cl <= 'z') || (cl >= 'A' && cl <= 'Z');
                }
                if (!TextUtils.isEmpty(rcdn))
                {
                    cr = rcdn.charAt(0);
                    rd = (cr >= 'a' && cr <= 'z') || (cr >= 'A' && cr <= 'Z');
                }
                if (ld && !rd)
                {
                    return -1;
                }
                if (rd && !ld)
                {
                    return 1;
                }
                ld = ValueUtils.isDialable(cl);
                rd = ValueUtils.isDialable(cr);
                if (ld && !rd)
                {
                    return -1;
                }
                if (rd && !ld)
                {
                    return 1;
                }

                // Ties inside a group are broken by a case-insensitive name comparison.
                dc = lcdn.compareToIgnoreCase(rcdn);
            }

            return dc;
        }

        private int compare(DeliveryVia lv, DeliveryVia rv)
        {
            //@formatter:off
            int smsLevel = DeliveryVia.SMS.getIndex();

            // A null type counts as index -1, so it sorts with the lower group.
            int li = lv == null ? -1 : lv.getIndex();
            int ri = rv == null ? -1 : rv.getIndex();

            if (li >= smsLevel && ri < smsLevel)
            {
                return -1;
            }

            if (li < smsLevel && ri >= smsLevel)
            {
                return 1;
            }

            // Two types in the same group compare equal, and the name order decides.
            return 0;
            //@formatter:on
        }
    }

    private class ContactsAdapter extends ArrayAdapter<ContactsItem>
    {
        /**
         * Scratch list for update, shared by all getView calls on the main thread.
         */
        private ArrayList<MessageDelivery> buf = new ArrayList<MessageDelivery>();

        public ContactsAdapter(Context context, int textViewResourceId, List<ContactsItem> contacts)
        {
            super(context, textViewResourceId, contacts);
        }

        /**
         * All rows use one layout, so there is a single view type.
         */
        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.selectcontacts_item, parent, false);
            }

            ContactsItem c = getItem(position);
            if (c != null)
            {
                // Items whose delivery type is still unknown are updated at bind time, so
                // deliveries stored after the load show up without a reload.
                if (c.deliveryVia == null)
                {
                    buf.clear();
                    c.update(msgDeliveries, buf);
                }
                fillContactView(row, c);
            }

            return row;
        }

        @Override
        public Filter getFilter()
        {
            // Each call builds a filter over the full contacts list that reports back through
            // onFilterResult.
            return new ContactsItemFilter(this, contacts, SelectContactsFragment.this);
        }
    }

    @Override
    public void onFilterResult(String constraint, int size)
    {
        // Matches hide the add-contact row; no matches for non-blank text show it; a blank query
        // with no matches keeps the previous state.
        if (size > 0)
        {
            showAddThisContactLayout = false;
        }
        else if (constraint.trim().length() > 0)
        {
            showAddThisContactLayout = true;
        }
        toggleAddThisContactLayout();
    }

    private void toggleAddThisContactLayout()
    {
        if (showAddThisContactLayout)
        {
            addThisContactLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            addThisContactLayout.setVisibility(View.GONE);
        }
    }

    private class InitTask extends AsyncTask<String, Void, List<Object>>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected List<Object> doInBackground(String... params)
        {
            List<Object> list = null;

            UserManager um = AppManager.getUserManager();
            // The user is also assigned here on the background thread, before the result is
            // applied.
            user = um.getUser();

            // Cancellation is checked between each loading step, so a paused fragment stops early
            // and returns null.
            if (user != null && !isCancelled())
            {
                ContactManager cm = AppManager.getContactManager();
                AddressBookContact contact = null;

                // try to get contact for passed uri (here we receive "contactUri")
                if (params.length > 0 && params[0] != null)
                {
                    contact = cm.getAddressBookContact(null, params[0]);
                }

                List<AddressBookContact> abBuf = cm.getAddressBookContacts();
                if (abBuf != null && !isCancelled())
                {
                    List<MessageDelivery> mdBuf = cm.getMessageDeliveries();
                    if (mdBuf != null && !isCancelled())
                    {
                        HashMap<String, MessageDelivery> map = new HashMap<String, MessageDelivery>();
                        for (MessageDelivery md : mdBuf)
                        {
                            // If two deliveries share a number, the later one in the list wins.
                            map.put(md.mobileNumber, md);
                        }

                        List<ContactsItem> contacts = new ArrayList<ContactsItem>();
                        List<MessageDelivery> buf = new ArrayList<MessageDelivery>();
                        for (AddressBookContact c : abBuf)
                        {
                            // Each contact's item is updated against the fresh map before the list
                            // reaches the main thread.
                            ContactsItem ci = new ContactsItem(c);
                            buf.clear();
                            ci.update(map, buf);
                            contacts.add(ci);
                        }

                        list = new ArrayList<Object>();
                        list.add(user);
                        list.add(map);
                        list.add(contacts);
                        // May be null when no URI was given or the contact was not found.
                        list.add(contact); // add contact from Uri, if any
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Object> list)
        {
            handleInitTaskResult(list);

            // Cleared after the result is applied so onAddressBookChanged can start the next load.
            initTask = null;
        }

        @Override
        protected void onCancelled()
        {
            initTask = null;
        }
    }
}

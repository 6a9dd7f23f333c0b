package com.obnezo.sdk.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;
import com.obnezo.sdk.util.AddressBookListener;
import com.obnezo.sdk.util.AddressBookManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Front end for contact data. Reads come straight from StorageHandler and the address book, server
 * requests go through AppManager, and change callbacks are delivered on the main thread.
 */
public final class ContactManager {
    private AddressBookListener abListener;
    private AddressBookManager abManager;
    private StorageListener storageListener;
    private AppManager appManager;
    private CopyOnWriteArraySet<ContactListener> listeners;

    /**
     * Registers the storage and address book listeners at construction; stop removes them and
     * clears all contact listeners.
     */
    ContactManager(AppManager appManager) {
        this.appManager = appManager;
        listeners = new CopyOnWriteArraySet<ContactListener>();

        // Create listeners
        initStorageListener();
        initAddressBookManager();
    }

    /**
     * Listeners are kept in a set, so adding the same one twice has no effect.
     */
    public synchronized void addListener(ContactListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ContactListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get the stored contacts.
     * @return A list of stored contacts. Can be <b>null</b>.
     */
    public List<Contact> getContacts() {
        // Returns null, not an empty list, when AppManager has no context.
        List<Contact> result;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        if (context == null) {
            result = null;
        } else {
            // Get the contacts
            StorageHandler storageHandler = StorageHandler.getInstance(context);
            result = storageHandler.getContacts();
        }

        return result;
    }

    public AppRequest refreshMessageDelivery(String mobileNumber) {
        // Checked before the request is built, so a rejected call consumes no request id.
        if ((mobileNumber == null) || (mobileNumber.length() == 0)) {
            throw new IllegalArgumentException("A valid mobileNumber must be given.");
        }

        // Start the request
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONTACT,
                AppRequest.REQ_REFRESH_MESSAGE_DELIVERIES);
        Bundle data = new Bundle();
        // A single number is still sent as a one-element list under "mobilenumbers", the same
        // shape that refreshMessageDeliveries sends.
        ArrayList<String> buf = new ArrayList<String>(1);
        buf.add(mobileNumber);
        data.putStringArrayList("mobilenumbers", buf);
        sendRequest(req, data, true);
        return req;
    }

    public AppRequest refreshMessageDeliveries(ArrayList<String> mobileNumbers) {
        if ((mobileNumbers == null) || (mobileNumbers.size() == 0)) {
            throw new IllegalArgumentException("At least one mobile number must be given.");
        }

        // Start the request
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONTACT,
                AppRequest.REQ_REFRESH_MESSAGE_DELIVERIES);
        Bundle data = new Bundle();
        data.putStringArrayList("mobilenumbers", mobileNumbers);
        sendRequest(req, data, true);
        return req;
    }
    
    public AppRequest blockContact(String userId, boolean block) {
        if (TextUtils.isEmpty(userId))
            throw new IllegalArgumentException("userId cannot be null or empty.");

        // Start the request
        AppRequest req = new AppRequest(AppRequest.CONTENT_CONTACT, AppRequest.REQ_BLOCK_CONTACT);
        
        Bundle data = new Bundle();
        data.putString("userid", userId);
        data.putBoolean("block", block);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Get the <code>MessageDelivery</code> for the given mobile number.
     * @param mobileNumber The mobile number of the contact. Cannot be <b>null</b>.
     * @return The <code>MessageDelivery</code> for the given mobile number. Can be <b>null</b>
     * if no message delivery exists for the given mobile number.
     */
    public MessageDelivery getMessageDelivery(String mobileNumber) {
        MessageDelivery result;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        // The number is checked only when a context exists. Without a context, null is returned
        // even for a null or empty number.
        if (context == null) {
            result = null;
        } else {
            if ((mobileNumber == null) || (mobileNumber.length() == 0)) {
                throw new IllegalArgumentException("Mobile number cannot be null or empty.");
            }

            // Get the message delivery
            StorageHandler storageHandler = StorageHandler.getInstance(context);
            result = storageHandler.getMessageDelivery(mobileNumber);
        }

        return result;
    }

    /**
     * Get the stored message deliveries.
     * @return The stored message deliveries. Can be <b>null</b>.
     */
    public List<MessageDelivery> getMessageDeliveries() {
        List<MessageDelivery> result;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        if (context == null) {
            result = null;
        } else {
            // Get the message deliveries
            StorageHandler storageHandler = StorageHandler.getInstance(context);
            result = storageHandler.getMessageDeliveries();
        }

        return result;
    }

    /**
     * Gets the contacts from the device address book.
     * Will exclude the currently logged in user from the list.
     * @return List of <code>AddressBookContact</code> objects.
     */
    public List<AddressBookContact> getAddressBookContacts() {
        List<AddressBookContact> result = null;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        if (context != null) {
            StorageHandler storageHandler = StorageHandler.getInstance(context);

            // Only get contacts if a user is logged in
            User user = storageHandler.getUser();
            // Without a logged-in user the result is null. The user's own number is passed so that
            // contact is left out of the list.
            if (user != null) {
                result = abManager.getContacts(context, user.mobileNumber);
            }
        }

        return result;
    }

    /**
     * Gets an Address Book contact from the device address book.
     * Call either with a <code>lookupKey</code> or a <code>contactUri</code>.
     * @param lookupKey The contact lookup key as <code>String</code>. Can be <b>null</b>.
     * @param contactUri The contact uri provided by the AB listener. Can be <b>null</b>.
     * @return The <code>AddressBookContact</code> object if found, otherwise null.
     */
    public AddressBookContact getAddressBookContact(String lookupKey, String contactUri) {
        AddressBookContact result = null;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        if (context != null) {
            StorageHandler storageHandler = StorageHandler.getInstance(context);

            // Only get the contact if a user is logged in
            User user = storageHandler.getUser();
            // As above: no logged-in user gives null, and the user's own number is passed along.
            if (user != null) {
                result = abManager.getContact(context, lookupKey, contactUri, user.mobileNumber);
            }
        }

        return result;
    }

    /*
     * Get the contact with the given userId.
     * @param userId The user id. Cannot be null or empty.
     * @return The contact details or <b>null</b> if not found.
     */
    public Contact getContact(String userId) {
        Contact result;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        // As in getMessageDelivery, the argument is validated only when a context is available.
        if (context == null) {
            result = null;
        } else {
            if (TextUtils.isEmpty(userId))
                throw new IllegalArgumentException("contactId cannot be null or empty.");

            // Get the stored contact
            StorageHandler storageHandler = StorageHandler.getInstance(context);
            result = storageHandler.getContact(userId);
        }

        return result;
    }

    /**
     * Gets a contact based on the provided msisdn.
     * @param msisdn The msisdn of the contact to retrieve. Cannot be null or empty.
     * @return The stored contact details or <b>null</b> if not found.
     */
    public Contact getContactByMsisdn(String msisdn) {
        Contact result;

        // Get the application context
        Context context = AppManager.getInstance().getContext();
        // The msisdn is validated only when a context is available; otherwise null is returned.
        if (context == null) {
            result = null;
        } else {
            if (TextUtils.isEmpty(msisdn))
                throw new IllegalArgumentException("msisdn cannot be null or empty");

            // Get the stored contact details
            StorageHandler sh = StorageHandler.getInstance(context);
            result = sh.getContactByMsisdn(msisdn);
        }

        return result;
    }

    /**
     * Get request status.
     * @param requestId Id of request.
     * @return Request status STATUS_PENDING|STATUS_MISSING|STATUS_FINISHED|STATUS_FAILED.
     */
    public int getRequestStatus(int requestId) {
        return appManager.getRequestStatus(requestId);
    }

    /* PACKAGE METHODS */

    synchronized void stop() {
        // Clear listeners
        listeners.clear();

        // Remove storage listener
        StorageHandler.getInstance(appManager.getContext()).removeListener(storageListener);

        // Remove AB listener
        abManager.setListener(null, appManager.getContext());
    }

    /* PRIVATE METHODS */

    private AppRequest sendRequest(AppRequest request, Bundle data, boolean addListener) {
        // Without a receiver no result reaches notifyListeners, so ContactListeners are never told
        // how the request ended.
        if (addListener) {
            request.receiver = new AppResultReceiver() {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The result code carries the request id used to find the pending request.
                    notifyListeners(resultCode, resultData);
                }
            };
        }
        appManager.sendRequest(request, data);
        return request;
    }

    private synchronized void notifyListeners(int requestId, Bundle bundle) {
        // Removing the request means each id is reported at most once. Results for unknown or
        // already removed ids are dropped.
        AppRequest req = appManager.removeRequest(requestId);
        if (req != null) {
            req.status = bundle.getInt("status");
            // Only STATUS_FAILED counts as failure. Every other status, including pending or
            // missing, is reported as finished with the full result bundle.
            switch (req.status) {

                case AppRequest.STATUS_FAILED:
                    RequestError err = bundle.getParcelable("requesterror");
                    for (ContactListener listener : listeners)
                        listener.onContactRequestFailed(req, err);
                    break;

                default:
                    for (ContactListener listener : listeners)
                        listener.onContactRequestFinished(req, bundle);
                    break;
            }
        }
    }

    private void initAddressBookManager() {
        abManager = new AddressBookManager();
        abListener = new AddressBookListener() {
            @Override
            public void onAddressBookChanged(final boolean selfChange, final Uri uri) {

                // Run on the UI thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleOnAddressBookChanged(selfChange, uri);
                    }
                });
            }
        };
        abManager.setListener(abListener, appManager.getContext());
    }

    private void initStorageListener() {
        storageListener = new StorageListener() {
            @Override
            public void notifyStorageChanged(final int type, final HashMap<String, Object> values) {

                // Run on the UI thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNotifyStorageChanged(type, values);
                    }
                });
            }
        };
        StorageHandler.getInstance(appManager.getContext()).addListener(storageListener);
    }

    private void handleOnAddressBookChanged(boolean selfChange, Uri uri) {
        for (ContactListener listener : listeners)
            listener.onAddressBookChanged(selfChange, uri);
    }

    private void handleNotifyStorageChanged(int type, HashMap<String, Object> values) {
        // Change types other than 3, 4 and 14 are ignored.
        switch (type) {
            case 3:
                List<Contact> buf = (List<Contact>) values.get("contacts");
                for (ContactListener listener : listeners)
                    listener.onContactsStored(buf);
                break;

            case 4:
                // A single stored contact is wrapped in a list so listeners get the same
                // onContactsStored callback as for a batch.
                buf = new ArrayList<Contact>();
                buf.add((Contact) values.get("contact"));
                for (ContactListener listener : listeners)
                    listener.onContactsStored(buf);
                break;

            case 14:
                List<MessageDelivery> md = (List<MessageDelivery>) values.get(
                        "messagedeliveries");
                for (ContactListener listener : listeners)
                    listener.onMessageDeliveriesStored(md);
                break;
        }
    }
}

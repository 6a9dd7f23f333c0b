package com.obnezo.sdk.app;

import android.net.Uri;
import android.os.Bundle;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.List;

/**
 * Receives the results of {@link ContactManager} requests, the contact storage changes and the
 * address book changes, on the main thread.
 */
public interface ContactListener {

    void onContactRequestFinished(AppRequest request, Bundle values);

    /**
     * @param error the reason, or null when the service gave none
     */
    void onContactRequestFailed(AppRequest request, RequestError error);

    void onContactsStored(List<Contact> contacts);

    void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries);

    void onAddressBookChanged(boolean selfChange, Uri uri);
}

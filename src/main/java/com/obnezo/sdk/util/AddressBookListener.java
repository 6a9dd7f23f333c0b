package com.obnezo.sdk.util;

import android.net.Uri;

/**
 * Listener for changes of the device address book, see
 * {@link AddressBookManager#setListener(AddressBookListener, android.content.Context)}
 */
public interface AddressBookListener {

    /**
     * Called when a contact of the device address book changed. It may be called on any thread
     * (for changes made by other processes it is a binder thread), not necessarily the main thread.
     *
     * @param selfChange - true if the change was caused by this application
     * @param uri        - the uri of the changed content, may be null
     */
    void onAddressBookChanged(boolean selfChange, Uri uri);
}

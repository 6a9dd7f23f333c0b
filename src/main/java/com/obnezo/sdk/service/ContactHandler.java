/*
 * Keeps two kinds of contact data in StorageHandler current: per-number message delivery records
 * and the blocked-contact list. App requests (refresh deliveries for given numbers, or block and
 * unblock) make one ContactConnection call and report to the listener. Other what values are
 * internal jobs that run only while logged in, and they requeue themselves through resend when
 * offline or after a -11 response. The internal delivery sync walks the address book, skips
 * numbers with records younger than twelve hours, sends the rest in pages of about 25 and may wake
 * the import handler. notifyLoggedIn registers this object with abManager as address-book
 * listener, and notifyLoggedOut clears it; change events are forwarded to the service.
 */
package com.obnezo.sdk.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.AddressBookListener;
import com.obnezo.sdk.util.AddressBookManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

final class ContactHandler extends ServiceHandler implements AddressBookListener {
    /**
     * Twelve hours in milliseconds (1000 * 60 * 60 * 12 = 43,200,000). Stored delivery records
     * newer than now minus this are not requested again.
     */
    private static final long VALID_MESSAGE_DELIVERY_TIME = 1000l * 60l * 60l * 12l;
    /**
     * Page threshold for numbers sent per delivery request. A contact's numbers are added whole,
     * so a page can go past it.
     */
    private static final int MSGDELIVERY_PAGE_SIZE = 25;

    private ContactConnection contactConn;
    /**
     * Used only for listener registration at login and logout; syncMessageDeliveries reads
     * contacts through a new AddressBookManager.
     */
    private AddressBookManager abManager;

    ContactHandler(AppService service, Looper looper, String schemaBase) {
        super(service, looper, "idtm_ContactHandler");
        this.contactConn = new ContactConnection(schemaBase);
        this.abManager = new AddressBookManager();
    }

    @Override
    public void onAddressBookChanged(boolean selfChange, Uri uri) {
        this.service.notifyAddressBookChanged();
    }

    @Override
    void handleRequestMessage(Message msg) {
        // Everything other than an app request (MESSAGE_APPREQUEST) is treated as an internal
        // refresh trigger.
        switch (msg.what) {
            case AppService.MESSAGE_APPREQUEST:
                handleAppRequest(msg);
                break;
            default:
                handleInternalMessage(msg);
        }
    }

    /**
     * While logged out, internal jobs are dropped without a log and are not requeued.
     */
    private void handleInternalMessage(Message msg) {
        if (this.service.isLoggedIn()) {
            switch (msg.what) {
                case AppService.MESSAGE_REFRESH_MSGDELIVERIES:
                    handleRefreshMessageDeliveries();
                    break;
                case AppService.MESSAGE_INIT_MSGDELIVERIES:
                    handleInitMessageDeliveries();
                    break;
                case AppService.MESSAGE_REFRESH_BLOCKED_CONTACTS:
                    handleRefreshBlockedContacts();
                    break;
                default:
                    Log.w(this.tag, "Unknown message received: " + msg.what);
            }
        }
    }

    /**
     * A missing request is dropped, login is checked before the type, and types other than
     * delivery refresh and block are failed with -16.
     */
    private void handleAppRequest(Message msg) {
        Bundle bu = msg.getData();
        AppRequest request = bu.getParcelable("apprequest");

        if (request == null) {
            return;
        }

        if (!this.service.isLoggedIn()) {
            this.handleNotLoggedIn(request, msg);
        }
        else {
            switch (request.requestType) {
                case AppRequest.REQ_REFRESH_MESSAGE_DELIVERIES:
                    this.handleRefreshMessageDeliveries(request, bu, msg);
                    break;
                case AppRequest.REQ_BLOCK_CONTACT:
                    this.handleBlockContact(request, bu, msg);
                    break;
                default:
                    this.handleFailed(request,
                            -16,
                            "Request not supported: " + request.requestType, msg);
            }
        }
    }

    /**
     * Queries exactly the numbers the caller put under mobilenumbers, with none of the twelve-hour
     * filtering or paging of the internal sync. When checkNetworkConnection returns false the
     * method returns and nothing is queued for later.
     */
    private void handleRefreshMessageDeliveries(AppRequest request, final Bundle bu, final Message msg) {
        if (!this.checkNetworkConnection(request, msg)) {
            return;
        }

        ArrayList<String> mobileNumbers =
                bu.getStringArrayList("mobilenumbers");

        ResponseData resp = this.contactConn.getMessageDeliveries(
                this.service.getOAuthData(), mobileNumbers);

        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                // On 200 the messagedeliveries list is stored as returned and the caller gets
                // STATUS_FINISHED. Any other type goes to handleFailed with the response.
                ArrayList<MessageDelivery> buf = (ArrayList<MessageDelivery>)
                        resp.getObject("messagedeliveries");

                StorageHandler sh = StorageHandler.getInstance(this.service);
                sh.storeMessageDeliveries(buf);

                this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);
                break;
            default:
                this.handleFailed(request, resp.type, resp, msg);
        }
    }

    /**
     * The server is changed first and local storage only after a 200, so a server error leaves the
     * stored block state as it was. A missing block key reads as false through Bundle.getBoolean,
     * which means unblock.
     */
    private void handleBlockContact(AppRequest request, final Bundle bu, final Message msg) {
        if (!this.checkNetworkConnection(request, msg)) {
            return;
        }

        String contactUserId = bu.getString("userid");
        boolean block = bu.getBoolean("block");
        ResponseData resp;

        if (block) {
            resp = this.contactConn.block(this.service.getOAuthData(), contactUserId);
        }
        else {
            resp = this.contactConn.unblock(this.service.getOAuthData(), contactUserId);
        }

        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                StorageHandler sh = StorageHandler.getInstance(this.service);
                // A 200 from the server with a false result from local storage is reported with
                // STATUS_FAILED instead of STATUS_FINISHED.
                if (sh.blockContact(contactUserId, block)) {
                    this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);
                }
                else {
                    this.notifyListener(AppRequest.STATUS_FAILED, request, msg);
                }
                break;
            default:
                this.handleFailed(request, resp.type, resp, msg);
        }
    }

    private void handleRefreshMessageDeliveries() {
        // Without a network the refresh is queued again (MESSAGE_REFRESH_MSGDELIVERIES) rather than
        // failed; a -11 response below is handled the same way.
        if (!this.isNetworkAvailable()) {
            this.resend(AppService.MESSAGE_REFRESH_MSGDELIVERIES, true);
            return;
        }

        // Null means every page succeeded. Other errors are not requeued; checkAuthError decides
        // whether the service hears of an auth failure.
        ResponseData resp = this.syncMessageDeliveries();
        if (resp != null) {
            Log.w(this.tag, "Internal handleRefreshMessageDeliveries error: " + resp.toString());
            switch (resp.type) {
                case -11:
                    this.resend(AppService.MESSAGE_REFRESH_MSGDELIVERIES, true);
                    break;
                default:
                    if (this.checkAuthError(resp)) {
                        this.service.notifyAuthError();
                    }
            }
        }
    }

    /**
     * Queues what again only when this handler's queue holds no message with that what. Repeated
     * failures therefore leave a single retry waiting instead of piling up copies.
     */
    private void resend(int what, boolean checkTwinMessage) {
        if (!this.hasMessages(what)) {
            this.service.sendMessageToContactHandler(what, true);
        }
    }

    private void handleRefreshBlockedContacts() {
        if (!this.isNetworkAvailable()) {
            this.resend(AppService.MESSAGE_REFRESH_BLOCKED_CONTACTS, true);
            return;
        }

        OAuthData oauth = this.service.getOAuthData();
        StorageHandler sh = StorageHandler.getInstance(this.service);
        ResponseData resp = this.contactConn.getBlockedContacts(oauth);

        // On 200 the stored blocked list is replaced with the server's contactids through
        // setBlockedContacts. -11 requeues; any other type only goes through the auth check.
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                ArrayList<String> cids = (ArrayList<String>)
                        resp.getObject("contactids");

                sh.setBlockedContacts(cids);
                break;
            case -11:
                this.resend(AppService.MESSAGE_REFRESH_BLOCKED_CONTACTS, true);
                break;
            default:
                if (this.checkAuthError(resp)) {
                    this.service.notifyAuthError();
                }
        }
    }

    /**
     * Follows the internal refresh but queues under MESSAGE_INIT_MSGDELIVERIES, and a null sync
     * result calls notifyMessageDeliveriesInitialized. With an empty address book the sync also
     * returns null, so initialization is reported while a refresh is queued.
     */
    private void handleInitMessageDeliveries() {
        if (!this.isNetworkAvailable()) {
            this.resend(AppService.MESSAGE_INIT_MSGDELIVERIES, true);
            return;
        }

        ResponseData resp = this.syncMessageDeliveries();
        if (resp != null) {
            Log.w(this.tag, "Internal handleInitMessageDeliveries error: " + resp.toString());
            switch (resp.type) {
                case -11:
                    this.resend(AppService.MESSAGE_INIT_MSGDELIVERIES, true);
                    break;
                default:
                    if (this.checkAuthError(resp)) {
                        this.service.notifyAuthError();
                    }
            }
        }
        else {
            this.service.notifyMessageDeliveriesInitialized();
        }
    }

    /**
     * Returns null on success or the first failing page response. Without a stored User it makes
     * no request and returns -14.
     */
    private ResponseData syncMessageDeliveries() {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        User user = sh.getUser();

        ResponseData resp = null;
        if (user != null) {
            // Numbers with records newer than the cutoff are skipped. loadMessageDeliveries adds
            // to this list as pages come back, so later pages skip those numbers too.
            List<String> stored = sh.getValidMessageDeliveryNumbers(
                    System.currentTimeMillis() - VALID_MESSAGE_DELIVERY_TIME);

            AddressBookManager am = new AddressBookManager();
            List<AddressBookContact> contacts = am.getContacts(this.service, user.mobileNumber);
            ArrayList<String> mobileNumbers = new ArrayList<String>();

            ArrayList<AddressBookField> bPhones = new ArrayList<AddressBookField>();
            boolean err = false;
            OAuthData oauth = this.service.getOAuthData();
            int nrSent = 0;
            // Collect numbers not yet stored and query the server page by page
            for (int i = 0, imax = contacts.size(); !err;) {
                // The page check runs before each contact is read, so a contact is never split
                // across pages. Example: with 24 numbers collected and a next contact holding 3
                // new ones, the check sees 24, all 3 are added, and the next pass sends 27. When i
                // reaches imax the last partial page is sent and the loop ends.
                if ((mobileNumbers.size() >= MSGDELIVERY_PAGE_SIZE) ||
                    (i == imax)) {
                    resp = loadMessageDeliveries(oauth, mobileNumbers, sh, stored);
                    if (resp != null) {
                        err = true;
                    }
                    else {
                        // Counts only numbers from pages that succeeded. Pages sent before a later
                        // error still count, so discovery can be requested even when the sync
                        // returns an error.
                        nrSent += mobileNumbers.size();

                        mobileNumbers.clear();
                        if (i == imax) {
                            break;
                        }
                    }
                }
                else {
                    AddressBookContact contact = contacts.get(i);
                    i++;

                    // bPhones is reused for every contact, so it is cleared before each getFields
                    // call.
                    bPhones.clear();
                    contact.getFields(Phone.CONTENT_ITEM_TYPE, bPhones);

                    for (AddressBookField field : bPhones) {
                        // Only value2 is read. Empty values and numbers already in this page or in
                        // stored are skipped, so a number shared by two contacts goes out once per
                        // page.
                        if ((field.value2 != null) &&
                                (field.value2.length() > 0) &&
                                !mobileNumbers.contains(field.value2) &&
                                !stored.contains(field.value2)) {
                            mobileNumbers.add(field.value2);
                        }
                    }
                }
            }
            // The import handler is asked (MESSAGE_FRIENDS_DISCOVERY) only when at least one number
            // was sent.
            if (nrSent > 0) {
                this.service.sendMessageToImportHandler(AppService.MESSAGE_FRIENDS_DISCOVERY, false);
            }
            // With no contacts, no request is made and another refresh
            // (MESSAGE_REFRESH_MSGDELIVERIES) is queued.
            if (contacts.size() == 0) {
                this.resend(AppService.MESSAGE_REFRESH_MSGDELIVERIES, true);
            }

            if (!err) {
                resp = null;
            }
        }
        else {
            resp = new ResponseData(-14,
                    "Missing User from the database, please check logged in");
        }

        return resp;
    }

    private ResponseData loadMessageDeliveries(OAuthData oauth,
            List<String> mobileNumbers,
            StorageHandler sh,
            List<String> stored) {
        boolean err = false;
        ResponseData resp = null;
        // An empty page returns null without a server call; this is how a sync with nothing new
        // ends with no request.
        if (mobileNumbers.size() != 0) {
            resp = this.contactConn.getMessageDeliveries(oauth, mobileNumbers);

            switch (resp.type) {
                case HttpURLConnection.HTTP_OK:
                    List<MessageDelivery> msgDeliveries = (List<MessageDelivery>)
                            resp.getObject("messagedeliveries");

                    // Each returned mobileNumber is appended to the caller's stored list so later
                    // pages skip it. On any non-200 nothing is stored and the response is returned
                    // as the error.
                    sh.storeMessageDeliveries(msgDeliveries);
                    for (MessageDelivery md: msgDeliveries) {
                        stored.add(md.mobileNumber);
                    }
                    break;
                default:
                    err = true;
            }

            if (!err) {
                resp = null;
            }
        }
        return resp;
    }

    void notifyLoggedIn() {
        // Registers this handler so address-book changes reach onAddressBookChanged;
        // notifyLoggedOut passes null instead.
        this.abManager.setListener(this, this.service);
    }

    void notifyLoggedOut() {
        this.abManager.setListener(null, this.service);
    }
}

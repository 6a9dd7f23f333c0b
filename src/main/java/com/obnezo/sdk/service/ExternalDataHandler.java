/*
 * Fetches per-number external data through ExternalDataConnection and stores it with
 * StorageHandler. It serves numbers a caller names in an app request, and a background sync
 * covering the user's own number plus address-book numbers. Both paths need externalId: without it
 * no connection is built, app requests fail with -16 and the internal refresh returns at once. The
 * sync pages numbers 25 at a time, as the contact handler does, skipping numbers whose stored data
 * is younger than twelve hours. It retries through the service when offline or after a -11
 * response.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.ExternalDataConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.AddressBookManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

final class ExternalDataHandler extends ServiceHandler {
    private ExternalDataConnection externalConn;
    /**
     * May be null or empty. handleAppRequest and the internal refresh check it with
     * TextUtils.isEmpty before externalConn is used.
     */
    private String externalId;

    /**
     * Twelve hours in milliseconds (43,200,000). Stored external data newer than now minus this is
     * not requested again.
     */
    private static final long VALID_EXTERNALDATA_TIME = 1000l * 60l * 60l * 12l;
    private static final int EXTERNALDATA_PAGE_SIZE = 25;

    ExternalDataHandler(AppService service, Looper looper, String schemaBase, String externalId) {
        super(service, looper, "idtm_ExternalDataHandler");
        this.externalId = externalId;
        if (externalId != null) {
            this.externalConn = new ExternalDataConnection(schemaBase, externalId);
        }
    }

    @Override
    void handleRequestMessage(Message msg) {
        // The refresh message is dispatched with no login check. syncExternalData returns -14 when
        // StorageHandler holds no User.
        switch (msg.what) {
            case AppService.MESSAGE_APPREQUEST:
                this.handleAppRequest(msg);
                break;
            case AppService.MESSAGE_REFRESH_EXTERNALDATA:
                this.handleRefreshExternalData();
                break;
            default:
                Log.w(this.tag, "Unknown message received: " + msg.what);
        }
    }

    private void handleAppRequest(Message msg) {
        Bundle bu = msg.getData();
        AppRequest request = bu.getParcelable("apprequest");

        if (request == null) {
            return;
        }

        // This check comes before the login check, so a missing externalId is reported as -16 even
        // to a logged-out caller.
        if (TextUtils.isEmpty(this.externalId)) {
            this.handleFailed(request,
                    -16,
                    "Missing externalId in the AndroidManifest.xml meta-data", msg);
            return;
        }

        if (!this.service.isLoggedIn()) {
            this.handleNotLoggedIn(request, msg);
        }
        else {
            switch (request.requestType) {
                case AppRequest.REQ_REFRESH_EXTERNALDATA:
                    this.handleRefreshExternalData(request, bu, msg);
                    break;
                default:
                    this.handleFailed(request,
                            -16,
                            "Request not supported: " + request.requestType, msg);
            }
        }
    }

    private void handleRefreshExternalData(AppRequest request, final Bundle bu, final Message msg) {
        // Logged-out state returns here without notifying the listener. The caller's numbers go
        // out in one request, with no paging or twelve-hour filter.
        if (!this.service.isLoggedIn()) {
            return;
        }

        ArrayList<String> mobileNumbers =
                bu.getStringArrayList("mobilenumbers");

        if (!this.checkNetworkConnection(request, msg)) {
            return;
        }

        ResponseData resp = this.externalConn.getExternalData(
                this.service.getOAuthData(), mobileNumbers);
        switch (resp.type) {
            case HttpURLConnection.HTTP_OK:
                ArrayList<ExternalData> buf = (ArrayList<ExternalData>)
                        resp.getObject("externaldata");

                StorageHandler sh = StorageHandler.getInstance(this.service);
                sh.storeExternalData(buf);
                this.notifyListener(AppRequest.STATUS_FINISHED, request, msg);
                break;
            default:
                this.handleFailed(request, resp.type, resp, msg);
        }
    }

    private void handleRefreshExternalData() {
        if (TextUtils.isEmpty(externalId)) {
            return;
        }

        if (!this.isNetworkAvailable()) {
            // The retry goes straight through the service. Unlike the contact handler's resend,
            // there is no check for an already queued copy.
            this.service.sendMessageToExternalHandler(AppService.MESSAGE_REFRESH_EXTERNALDATA, true);
            return;
        }

        ResponseData resp = this.syncExternalData();
        // Null means every page succeeded. On -11, MESSAGE_REFRESH_EXTERNALDATA is sent again
        // through the service; other errors are only checked for an auth failure.
        if (resp != null) {
            Log.w(this.tag, "Internal handleRefreshExternalData error: " + resp.toString());
            switch (resp.type) {
                case -11:
                    this.service.sendMessageToExternalHandler(
                            AppService.MESSAGE_REFRESH_EXTERNALDATA, true);
                    break;
                default:
                    if (this.checkAuthError(resp)) {
                        this.service.notifyAuthError();
                    }
            }
        }
    }

    /**
     * Returns null on success or the first failing page response, and -14 when no User is stored.
     */
    private ResponseData syncExternalData() {
        StorageHandler sh = StorageHandler.getInstance(this.service);
        User user = sh.getUser();

        ResponseData resp = null;
        if (user != null) {
            List<String> stored = sh.getValidExternalDataMsisdns(
                    System.currentTimeMillis() - VALID_EXTERNALDATA_TIME);

            AddressBookManager am = new AddressBookManager();
            List<AddressBookContact> contacts = am.getContacts(this.service, user.mobileNumber);
            ArrayList<String> mobileNumbers = new ArrayList<String>();
            // The user's own number seeds the first page and is not checked against stored, so
            // every sync sends at least one request. Example: with no contacts imax is 0, the
            // first pass sees i == imax and sends a page holding only that number.
            mobileNumbers.add(user.mobileNumber);

            ArrayList<AddressBookField> bPhones = new ArrayList<AddressBookField>();
            boolean err = false;
            OAuthData oauth = this.service.getOAuthData();
            int nrSent = 0;
            // Collect numbers not yet stored and query the server page by page
            for (int i = 0, imax = contacts.size(); !err;) {
                // The size check runs before each contact, so a contact's numbers are added whole
                // and a page can exceed 25.
                if ((mobileNumbers.size() >= EXTERNALDATA_PAGE_SIZE) ||
                    (i == imax)) {
                    resp = this.loadExternalData(oauth, mobileNumbers, sh, stored);
                    if (resp != null) {
                        err = true;
                    }
                    else {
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

                    bPhones.clear();
                    contact.getFields(Phone.CONTENT_ITEM_TYPE, bPhones);

                    for (AddressBookField field : bPhones) {
                        if ((field.value2 != null) &&
                                (field.value2.length() > 0) &&
                                !mobileNumbers.contains(field.value2) &&
                                !stored.contains(field.value2)) {
                            mobileNumbers.add(field.value2);
                        }
                    }
                }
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

    private ResponseData loadExternalData(OAuthData oauth,
            List<String> mobileNumbers,
            StorageHandler sh,
            List<String> stored) {
        boolean err = false;
        ResponseData resp = null;
        // An empty page returns null without a call. On 200 the data is stored and each msisdn is
        // appended to the caller's stored list so later pages skip it. Other responses are
        // returned unchanged.
        if (mobileNumbers.size() != 0) {
            resp = this.externalConn.getExternalData(oauth, mobileNumbers);

            switch (resp.type) {
                case HttpURLConnection.HTTP_OK:
                    List<ExternalData> externalData = (List<ExternalData>)
                            resp.getObject("externaldata");

                    sh.storeExternalData(externalData);
                    for (ExternalData ed: externalData) {
                        stored.add(ed.msisdn);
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
}

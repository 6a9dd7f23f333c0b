/*
 * Tests ContactManager's address-book reading, message-delivery lookup, blocking and external-data
 * storage against the stub messaging server and a fake contacts provider from SdkTestHelper. The
 * fake address book is registered before AppManager.init, and most tests fill it before Alice
 * signs up, since sign-up is when the address book is read. Outcomes are observed through the
 * Recorder, which waits on request ids the same way as ConversationManagerTest's, and by reading
 * StorageHandler directly; block and unblock are also checked against the server as seen from a
 * second login.
 */
package com.obnezo.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    static final String ALICE = ConversationManagerTest.ALICE;
    static final String BOB = ConversationManagerTest.BOB;
    static final String CAROL = ConversationManagerTest.CAROL;
    /**
     * One hour in milliseconds, used to backdate delivery timestamps on either side of the
     * twelve-hour limit the test name refers to.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    private SdkTestHelper h;
    private SdkTestHelper.RowsProvider addressBook;
    private ContactManager contacts;
    private StorageHandler sh;
    private final Recorder rec = new Recorder();

    /** Records what the manager hands its listener, on the main thread. */
    static class Recorder implements ContactListener {
        final HashMap<Integer, Bundle> finished = new HashMap<>();
        final HashMap<Integer, RequestError> failed = new HashMap<>();
        final List<Contact> stored = new ArrayList<>();
        final List<MessageDelivery> deliveries = new ArrayList<>();
        int addressBookChanges;

        @Override
        public void onContactRequestFinished(AppRequest request, Bundle values) {
            finished.put(request.id, values);
        }

        @Override
        public void onContactRequestFailed(AppRequest request, RequestError error) {
            failed.put(request.id, error);
        }

        @Override
        public void onContactsStored(List<Contact> contacts) {
            stored.addAll(contacts);
        }

        @Override
        public void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries) {
            deliveries.addAll(messageDeliveries);
        }

        @Override
        public void onAddressBookChanged(boolean selfChange, Uri uri) {
            addressBookChanges++;
        }

        /**
         * Waits until either callback arrives for this request id, asserts it was not a failure,
         * putting the error into the assertion message, and returns the finished bundle.
         */
        Bundle finish(SdkTestHelper h, AppRequest req) throws InterruptedException {
            h.waitFor(() -> finished.containsKey(req.id) || failed.containsKey(req.id));
            assertNull("failed: " + failed.get(req.id), failed.get(req.id));
            return finished.get(req.id);
        }
    }

    @Before
    public void setUp() throws Exception {
        h = new SdkTestHelper();
        // The fake address book is registered before the SDK starts, so the manager reads from it.
        addressBook = h.registerAddressBook();
        AppManager.getInstance().init(h.app);
        contacts = AppManager.getContactManager();
        contacts.addListener(rec);
        sh = StorageHandler.getInstance(h.app);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private String url() {
        return h.server.getUrl(h.server.getMessagingServer());
    }

    @Test
    public void deliveriesAreFetchedForGivenNumbers() throws Exception {
        ConversationManagerTest.signUpAlice(h);
        h.signUpOther(BOB, "Bob");

        // listeners that leave when told of the stored deliveries leave the others told
        List<Recorder> leaving = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Recorder r = new Recorder() {
                @Override
                public void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries) {
                    super.onMessageDeliveriesStored(messageDeliveries);
                    // A listener that removes itself during dispatch must not make the manager
                    // skip the next one; both leaving recorders are checked for Carol's delivery
                    // below.
                    contacts.removeListener(this);
                }
            };
            leaving.add(r);
            contacts.addListener(r);
        }
        // BOB has an account and gets IP delivery; CAROL has none and gets SMS.
        rec.finish(h, contacts.refreshMessageDeliveries(new ArrayList<>(Arrays.asList(BOB, CAROL))));
        assertEquals(MessageDelivery.DeliveryVia.IP, contacts.getMessageDelivery(BOB).deliveryVia);
        assertEquals(MessageDelivery.DeliveryVia.SMS, contacts.getMessageDelivery(CAROL).deliveryVia);
        assertTrue(rec.deliveries.contains(contacts.getMessageDelivery(CAROL)));
        for (Recorder r : leaving) {
            assertTrue(r.deliveries.contains(contacts.getMessageDelivery(CAROL)));
        }
    }

    @Test
    public void theAddressBookIsAskedForAtLoginFollowedByFriendsDiscoveryAndAgainAfterTwelveHours() throws Exception {
        // Bob is stored in national format with no normalized number, Carol with one, and contact
        // 3 is Alice's own number; only Bob and Carol count as address-book contacts, and Alice
        // gets no delivery entry.
        addressBook.addContact(1, "Bob", "0151 22222222", null);
        addressBook.addContact(2, "Carol", "+49 151 33333333", CAROL);
        addressBook.addContact(3, "Me", "0151 11111111", ALICE);
        // Bob signs up before Alice, so his number is known to the server when her login asks for
        // deliveries.
        h.signUpOther(BOB, "Bob");
        ConversationManagerTest.signUpAlice(h);

        assertEquals(MessageDelivery.DeliveryVia.IP, contacts.getMessageDelivery(BOB).deliveryVia);
        assertEquals(MessageDelivery.DeliveryVia.SMS, contacts.getMessageDelivery(CAROL).deliveryVia);
        assertNull(contacts.getMessageDelivery(ALICE));
        assertEquals(2, contacts.getAddressBookContacts().size());

        // friends discovery follows with the numbers asked for
        h.waitFor(() -> h.server.getMessagingServer().getFriends(ALICE).contains(BOB));

        // Bob's delivery is backdated 13 hours and Carol's 11; after the change notice only Bob's,
        // past twelve hours, is refreshed, while Carol's keeps its modifiedOn of now minus 11
        // hours.
        long now = System.currentTimeMillis();
        sh.storeMessageDeliveries(Arrays.asList(
                new MessageDelivery(BOB, MessageDelivery.DeliveryVia.IP, now - 13 * HOUR),
                new MessageDelivery(CAROL, MessageDelivery.DeliveryVia.SMS, now - 11 * HOUR)));
        // Simulates an edit in the address book; the manager reacts to it and reports it through
        // onAddressBookChanged.
        h.app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        h.waitFor(() -> contacts.getMessageDelivery(BOB).modifiedOn >= now);
        assertEquals(now - 11 * HOUR, contacts.getMessageDelivery(CAROL).modifiedOn);
        assertTrue(rec.addressBookChanges > 0);
    }

    @Test
    public void aLargeAddressBookIsAskedForInPages() throws Exception {
        for (int i = 0; i < 60; i++) {
            // Sixty distinct E.164 numbers, +49170 followed by seven digits; all 60 must come back
            // as deliveries even though they are asked for in pages.
            String n = String.format("+49170%07d", i);
            addressBook.addContact(i + 1, "Friend" + i, n, n);
        }
        ConversationManagerTest.signUpAlice(h);
        assertEquals(60, contacts.getMessageDeliveries().size());
    }

    @Test
    public void blockAndUnblockReachTheServerAndTheBlockedListIsSynced() throws Exception {
        ConversationManagerTest.signUpAlice(h);
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String bobId = h.userId(bob);
        ConversationManager cm = AppManager.getConversationManager();
        ConversationManagerTest.Recorder conversations = new ConversationManagerTest.Recorder();
        cm.addListener(conversations);
        conversations.finish(h, cm.createConversation(ConversationManagerTest.byNumber(BOB), null));

        // Alice's other device sees what this one does
        OAuthData other = new OAuthData("other-device", null);
        other.setToken(SdkTestHelper.check(new UserConnection(url()).login(other, ALICE, "secret", null))
                .getString("access_token"));
        ContactConnection cc = new ContactConnection(url());

        rec.finish(h, contacts.blockContact(bobId, true));
        assertTrue(contacts.getContact(bobId).blocked);
        // After the block the server's list holds exactly Bob's id, and after the unblock it is
        // empty.
        assertEquals(Collections.singletonList(bobId), cc.getBlockedContacts(other).getObject("contactids"));

        rec.finish(h, contacts.blockContact(bobId, false));
        assertFalse(contacts.getContact(bobId).blocked);
        assertTrue(((List<?>) cc.getBlockedContacts(other).getObject("contactids")).isEmpty());

        // blocked on the other device; the app's next start takes the list
        SdkTestHelper.check(cc.block(other, bobId));
        // The restart makes the SDK fetch the blocked list again; the wait ends once Bob is
        // blocked locally.
        h.restartService();
        h.waitFor(() -> AppManager.getContactManager().getContact(bobId).blocked);
    }

    @Test
    public void theSyncedBlockedListMayHoldUsersThisDeviceDoesNotKnow() throws Exception {
        ConversationManagerTest.signUpAlice(h);
        String bobId = h.userId(h.signUpOther(BOB, "Bob"));
        String carolId = h.userId(h.signUpOther(CAROL, "Carol"));
        ConversationManager cm = AppManager.getConversationManager();
        ConversationManagerTest.Recorder conversations = new ConversationManagerTest.Recorder();
        cm.addListener(conversations);
        conversations.finish(h, cm.createConversation(ConversationManagerTest.byNumber(BOB), null));
        // Bob starts out blocked here, so the sync must also lift a block, not only add one.
        rec.finish(h, contacts.blockContact(bobId, true));

        // on another device Alice unblocks Bob and blocks Carol, with whom this one has no conversation
        OAuthData other = new OAuthData("other-device", null);
        other.setToken(SdkTestHelper.check(new UserConnection(url()).login(other, ALICE, "secret", null))
                .getString("access_token"));
        ContactConnection cc = new ContactConnection(url());
        SdkTestHelper.check(cc.unblock(other, bobId));
        SdkTestHelper.check(cc.block(other, carolId));
        // After the restart the list holds only Carol, who is unknown on this device; the wait
        // shows Bob's block is still lifted despite that entry.
        h.restartService();
        h.waitFor(() -> !AppManager.getContactManager().getContact(bobId).blocked);
    }

    @Test
    public void externalDataOfTheUserAndTheAddressBookIsStored() throws Exception {
        addressBook.addContact(1, "Bob", "+49 151 22222222", BOB);
        addressBook.addContact(2, "Carol", "+49 151 33333333", CAROL);
        // Only Alice and Bob have data on the server; Carol is in the address book but has none,
        // so her lookup stays null.
        h.server.getMessagingServer().setExternalData(ALICE, "alice-data");
        h.server.getMessagingServer().setExternalData(BOB, "bob-data");
        List<ExternalData> stored = Collections.synchronizedList(new ArrayList<>());
        // Collects the external data items passed with storage notifications of type 16; two items
        // in total, Alice's and Bob's, are expected.
        sh.addListener(new StorageListener() {
            @Override
            public void notifyStorageChanged(int type, HashMap<String, Object> values) {
                if (type == 16) {
                    stored.addAll((List<ExternalData>) values.get("externaldata"));
                }
            }
        });

        ConversationManagerTest.signUpAlice(h);
        h.waitFor(() -> sh.getExternalData(BOB) != null && sh.getExternalData(ALICE) != null);
        assertEquals("bob-data", sh.getExternalData(BOB).data);
        assertEquals("alice-data", sh.getExternalData(ALICE).data);
        assertNull(sh.getExternalData(CAROL));
        assertEquals(2, stored.size());
    }
}

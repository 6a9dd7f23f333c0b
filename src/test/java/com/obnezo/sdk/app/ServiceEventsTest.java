/*
 * Drives the SDK's background work from outside in Robolectric and waits until storage, the
 * manager listeners and the stub messaging server all show the effect. Pushes are faked by
 * broadcasting them to PushBroadcastReceiver, SMS radio reports by replaying the intents saved in
 * the shadow SmsManager, and the device SMS store by a rows provider. Each test signs Alice up
 * through ConversationManagerTest and makes the other users and their actions directly against the
 * stub server. Alice's app then refreshes, so it knows a conversation before a push names it.
 * setUp must init AppManager before fetching managers and registering recorders.
 */
package com.obnezo.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.data.UserSettings;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.service.PushBroadcastReceiver;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.stubs.server.MessagingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.UUID;

/**
 * The jobs the service runs by itself: pushes, SMS sent for the server and the SMS import.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {

    /**
     * Taken from ConversationManagerTest, so its helpers (signUpAlice, byNumber) and these tests
     * agree on which number is whose.
     */
    static final String ALICE = ConversationManagerTest.ALICE;
    static final String BOB = ConversationManagerTest.BOB;
    static final String CAROL = ConversationManagerTest.CAROL;

    private SdkTestHelper h;
    private ConversationManager cm;
    private StorageHandler sh;
    private MessagingServer server;
    /**
     * Listener callbacks arrive on other threads, so tests poll these recorders through h.waitFor
     * instead of asserting right after a call.
     */
    private final ConversationManagerTest.Recorder rec = new ConversationManagerTest.Recorder();
    private final ContactManagerTest.Recorder contactRec = new ContactManagerTest.Recorder();
    /**
     * Registered only by the test about Alice's own profile, at its start, so it also sees the
     * users stored during her signup.
     */
    private final UserManagerTest.Recorder userRec = new UserManagerTest.Recorder();

    @Before
    public void setUp() throws Exception {
        h = new SdkTestHelper();
        server = h.server.getMessagingServer();
        // AppManager is a singleton; init has to come first so the manager getters below serve
        // this test's app.
        AppManager.getInstance().init(h.app);
        cm = AppManager.getConversationManager();
        cm.addListener(rec);
        AppManager.getContactManager().addListener(contactRec);
        sh = StorageHandler.getInstance(h.app);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Base URL of the stub server; every connection built from it talks to the server directly, as
     * another client would, without going through Alice's app.
     */
    private String url() {
        return h.server.getUrl(server);
    }

    private ConversationConnection conversations() {
        return new ConversationConnection(url());
    }

    private ChatMessage say(OAuthData user, String conversationId, String body) {
        // A PENDING message with a fresh random id and no server-side fields; the server's answer,
        // with its real id and createdOn, is what the push tests put into their payloads.
        ChatMessage pending = new ChatMessage(UUID.randomUUID().toString(), conversationId, null, null, 0, 0,
                ChatMessage.ChatMessageStatus.PENDING, body);
        return (ChatMessage) SdkTestHelper.check(new MessageConnection(url()).sendMessage(user, pending)).getObject("message");
    }

    /**
     * A push as the push service hands it to the app.
     */
    private void push(JSONObject payload) {
        // The explicit class makes the broadcast reach only PushBroadcastReceiver; the payload
        // travels as a JSON string in the meta_data extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setClass(h.app, PushBroadcastReceiver.class);
        intent.putExtra("from", "123456789");
        intent.putExtra("meta_data", payload.toString());
        h.app.sendBroadcast(intent);
    }

    /**
     * Builds an object from alternating keys and values, e.g. json("type", "x", "id", 1) gives
     * {"type":"x","id":1}; nesting works by passing json(...) as a value. An odd count throws at
     * kv[i + 1], and a non-String key throws ClassCastException.
     */
    private static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Bob starts a conversation with Alice and says hello; Alice's app has it.
     */
    private String conversationWith(OAuthData bob) throws InterruptedException {
        // Bob creates it with Alice as the only member and no title, then posts one message into
        // it.
        String id = ((Conversation) SdkTestHelper.check(conversations()
                .createConversation(bob, ConversationManagerTest.byNumber(ALICE), null)).getObject("conversation")).id;
        say(bob, id, "Hello Alice");
        // The refresh stores the conversation in Alice's app before any push about it arrives.
        rec.finish(h, cm.refreshConversations());
        return id;
    }

    @Test
    public void pushesUpdateStorageAndReachTheListeners() throws Exception {
        ConversationManagerTest.signUpAlice(h);
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String bobId = h.userId(bob);
        String id = conversationWith(bob);

        // a new message
        ChatMessage m = say(bob, id, "Pushed");
        // The push holds only ids, sender and time, no body, yet the test expects the full message
        // both in storage and at the listener.
        push(json("type", "messagenew", "message", json("conversation_id", id, "id", m.id,
                "sender_id", bobId, "created_at", m.createdOn)));
        h.waitFor(() -> sh.getMessage(m.id) != null);
        h.waitFor(() -> rec.messages.contains(m));

        // a status change of Alice's message
        rec.finish(h, cm.sendMessage(id, "Mine"));
        h.waitFor(() -> rec.replaced.size() == 1);
        String mine = rec.replaced.values().iterator().next().id;
        // The status goes as the lower-case string "read" and is checked both at the listener and
        // in storage.
        push(json("type", "messagestatuschanged", "id", mine, "status", "read", "conversation_id", id));
        h.waitFor(() -> rec.states.get(mine) == ChatMessage.ChatMessageStatus.READ);
        assertEquals(ChatMessage.ChatMessageStatus.READ, sh.getMessage(mine).status);

        // a profile change of a contact
        push(json("type", "profilemodified", "profile", json("id", bobId, "firstname", "Robert", "lastname", "Brown")));
        // Contact manager first, then ContactListener; only the last stored entry is checked,
        // since earlier stores of Bob may be in the list.
        h.waitFor(() -> "Robert".equals(AppManager.getContactManager().getContact(bobId).firstName));
        h.waitFor(() -> !contactRec.stored.isEmpty() && "Robert".equals(contactRec.stored.get(contactRec.stored.size() - 1).firstName));

        // a deleted conversation
        SdkTestHelper.check(conversations().deleteConversation(bob, id));
        push(json("type", "conversationdeleted", "conversation_id", id));
        h.waitFor(() -> rec.deleted.contains(id));
        assertNull(cm.getConversation(id, false));
    }

    @Test
    public void pushesAboutTheUserHerselfChangeHerOwnData() throws Exception {
        AppManager.getUserManager().addListener(userRec);
        ConversationManagerTest.signUpAlice(h);
        String aliceId = AppManager.getUserManager().getUser().id;
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String bobId = h.userId(bob);
        String left = conversationWith(bob);
        // A second conversation, titled "Group", with Alice and Carol besides Bob; the refresh
        // makes Alice's app know both.
        String stays = ((Conversation) SdkTestHelper.check(conversations()
                .createConversation(bob, ConversationManagerTest.byNumber(ALICE, CAROL), "Group")).getObject("conversation")).id;
        rec.finish(h, cm.refreshConversations());

        // A profile push with Alice's own id must change the UserManager's user and reach
        // UserListener, not the contacts.
        push(json("type", "profilemodified", "profile", json("id", aliceId, "firstname", "Ali")));
        h.waitFor(() -> "Ali".equals(AppManager.getUserManager().getUser().firstName));
        h.waitFor(() -> !userRec.stored.isEmpty() && "Ali".equals(userRec.stored.get(userRec.stored.size() - 1).firstName));

        // Alice left on another device: the conversation goes; Bob left: it is refreshed
        push(json("type", "conversationleave", "conversation_id", left, "profile_id", aliceId));
        h.waitFor(() -> rec.deleted.contains(left));
        // Bob leaves on the server first, so the conversation Alice's app keeps must lose him as a
        // member while still existing.
        SdkTestHelper.check(conversations().leaveConversation(bob, stays));
        push(json("type", "conversationleave", "conversation_id", stays, "profile_id", bobId));
        h.waitFor(() -> !cm.getConversation(stays, true).isMember(bobId));
        assertNotNull(cm.getConversation(stays, false));
    }

    /**
     * The server asks the user's phone, by a push, to send a message as SMS (a remote message).
     */
    private RemoteMessage remoteMessage(String conversationId, String recipientId) throws Exception {
        // The push asks Alice's phone to text "Hi Carol" to CAROL; the test then expects the
        // shadow SmsManager to have recorded an SMS and exactly one RemoteMessage in storage.
        push(json("type", "remotemessage", "message", json("conversation_id", conversationId,
                "created_at", System.currentTimeMillis(), "body", "Hi Carol",
                "recipient_id", recipientId, "recipient_phone", CAROL)));
        h.waitFor(() -> lastSms() != null);
        List<RemoteMessage> l = sh.getRemoteMessages();
        assertEquals(1, l.size());
        return l.get(0);
    }

    /**
     * The last text sent through the default SmsManager in Robolectric, with its destination, text
     * and its sent and delivery PendingIntents.
     */
    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Delivers an SMS report as the system does: the PendingIntent's broadcast with its result code.
     */
    private void report(PendingIntent pi, int resultCode) {
        // Ordered so the receiver reads resultCode through getResultCode, as with a real radio
        // report; the intent is the one saved in the PendingIntent's shadow.
        h.app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, resultCode, null, null);
    }

    @Test
    public void aRemoteMessageIsConfirmedSentAsSmsAndItsReportsStored() throws Exception {
        ConversationManagerTest.signUpAlice(h);
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String id = conversationWith(bob);

        RemoteMessage rm = remoteMessage(id, "carol-id");
        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals(CAROL, sms.getDestinationAddress());
        assertEquals("Hi Carol", sms.getText());
        // Before any radio report the server already shows the message as sending.
        h.waitFor(() -> "sending".equals(server.getRemoteMessageStatus(ALICE, rm.id)));

        // Reports come in the system's order, sent then delivered; each moves the status at the
        // server and in local storage.
        report(sms.getSentIntent(), Activity.RESULT_OK);
        h.waitFor(() -> "sent".equals(server.getRemoteMessageStatus(ALICE, rm.id)));
        assertEquals(RemoteMessage.RemoteMessageStatus.SENT, sh.getRemoteMessage(rm.id).status);

        report(sms.getDeliveryIntent(), Activity.RESULT_OK);
        h.waitFor(() -> "delivered".equals(server.getRemoteMessageStatus(ALICE, rm.id)));
        assertEquals(RemoteMessage.RemoteMessageStatus.DELIVERED, sh.getRemoteMessage(rm.id).status);
    }

    @Test
    public void anSmsTheRadioCouldNotSendIsReportedFailed() throws Exception {
        ConversationManagerTest.signUpAlice(h);
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String id = conversationWith(bob);

        RemoteMessage rm = remoteMessage(id, "carol-id");
        // A radio error as the sent result, with no delivery report, must end as failed at the
        // server and locally.
        report(lastSms().getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
        h.waitFor(() -> "failed".equals(server.getRemoteMessageStatus(ALICE, rm.id)));
        assertEquals(RemoteMessage.RemoteMessageStatus.FAILED, sh.getRemoteMessage(rm.id).status);
    }

    @Test
    public void theSmsImportUploadsEachDeviceSmsOnce() throws Exception {
        SdkTestHelper.RowsProvider smsStore = h.registerSmsStore();
        // Type uses the Telephony SMS values: 1 inbox, 2 sent, 3 draft; the draft row is not meant
        // to be uploaded, hence the count of 2 below.
        smsStore.addRow("", "thread_id", 1L, "address", "+4917000000001", "body", "Hi there", "date", 1000L, "type", 1);
        smsStore.addRow("", "thread_id", 1L, "address", "+4917000000001", "body", "Hi back", "date", 2000L, "type", 2);
        smsStore.addRow("", "thread_id", 2L, "address", "+4917000000002", "body", "A draft", "date", 3000L, "type", 3);
        ConversationManagerTest.signUpAlice(h);
        UserManager um = AppManager.getUserManager();

        // Turning the import setting on starts the import of the rows above.
        um.storeUserSettings(new UserSettings(true));
        h.waitFor(() -> server.getNativeMessageCount(ALICE) == 2);

        // the next import sends only what is new
        smsStore.addRow("", "thread_id", 1L, "address", "+4917000000001", "body", "Later", "date", 4000L, "type", 1);
        // Switching off and on again runs the import again; the count rising to 3 with 3 uploads
        // in all (2 + 1) proves the first two were not sent twice.
        um.storeUserSettings(new UserSettings(false));
        um.storeUserSettings(new UserSettings(true));
        h.waitFor(() -> server.getNativeMessageCount(ALICE) == 3);
        assertEquals(3, server.getNativeMessageUploads(ALICE));
        // Each SMS gets a local record found by address, body and date; the flag is true for the
        // sent row and false for the received one, and earlier rows are marked synced.
        h.waitFor(() -> sh.getNativeMessage("+4917000000001", "Later", 4000L, false) != null);
        assertTrue(sh.getNativeMessage("+4917000000001", "Hi back", 2000L, true).synced);
    }
}

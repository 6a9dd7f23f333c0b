/*
 * Tests ConversationManager's conversation requests (create, add members, topic, avatar, leave,
 * delete and refresh) with Alice signed in through the SDK and the other members acting through
 * direct server connections. Its Recorder and the static helpers signUpAlice and byNumber are also
 * used by ChatMessagesTest and ContactManagerTest. Most checks compare the local copy from
 * getConversation with what another member reads back from the server, and failure paths are
 * forced by adding a ServerPart that answers 500 under a chosen path.
 */
package com.obnezo.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.stubs.server.MessagingServer;
import com.obnezo.stubs.server.ServerPart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    static final String ALICE = UserManagerTest.ALICE;
    /**
     * Bob's and Carol's numbers are already in E.164 form, which create and add accept.
     */
    static final String BOB = "+4915122222222";
    static final String CAROL = "+4915133333333";

    private SdkTestHelper h;
    private ConversationManager cm;
    private final Recorder rec = new Recorder();

    /** Records what the manager hands its listener, on the main thread. */
    static class Recorder implements ConversationListener {
        final HashMap<Integer, Bundle> finished = new HashMap<>();
        final HashMap<Integer, RequestError> failed = new HashMap<>();
        final List<Conversation> stored = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();
        final List<ChatMessage> messages = new ArrayList<>();
        final List<String> messagesDeleted = new ArrayList<>();
        /**
         * Keyed by the pending message's temporary id, holding the server's message that replaced
         * it.
         */
        final HashMap<String, ChatMessage> replaced = new HashMap<>();
        /**
         * Holds the last status reported for each message id.
         */
        final HashMap<String, ChatMessage.ChatMessageStatus> states = new HashMap<>();

        @Override
        public void onConversationRequestFinished(AppRequest request, Bundle values) {
            finished.put(request.id, values);
        }

        @Override
        public void onConversationRequestFailed(AppRequest request, RequestError error) {
            failed.put(request.id, error);
        }

        @Override
        public void onConversationStored(Conversation conversation) {
            stored.add(conversation);
        }

        @Override
        public void onConversationDeleted(String conversationId) {
            deleted.add(conversationId);
        }

        @Override
        public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
            this.messages.addAll(messages);
        }

        @Override
        public void onMessagesDeleted(List<String> messageIds) {
            messagesDeleted.addAll(messageIds);
        }

        @Override
        public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
            replaced.put(tmpId, newMessage);
        }

        @Override
        public void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {
            states.put(messageId, status);
        }

        Bundle finish(SdkTestHelper h, AppRequest req) throws InterruptedException {
            h.waitFor(() -> finished.containsKey(req.id) || failed.containsKey(req.id));
            assertNull("failed: " + failed.get(req.id), failed.get(req.id));
            return finished.get(req.id);
        }

        /**
         * Counterpart of finish: asserts the request failed and returns its error, so the test can
         * check the code.
         */
        RequestError fail(SdkTestHelper h, AppRequest req) throws InterruptedException {
            h.waitFor(() -> finished.containsKey(req.id) || failed.containsKey(req.id));
            assertTrue("finished: " + req, failed.containsKey(req.id));
            return failed.get(req.id);
        }
    }

    @Before
    public void setUp() throws Exception {
        h = new SdkTestHelper();
        AppManager.getInstance().init(h.app);
        cm = AppManager.getConversationManager();
        cm.addListener(rec);
        signUpAlice(h);
    }

    /**
     * Signs ALICE up through UserManager and waits for the service's initialization.
     */
    static void signUpAlice(SdkTestHelper h) throws InterruptedException {
        // The temporary recorder is only needed for the sign-up and is removed afterwards, so it
        // collects nothing later.
        UserManagerTest.Recorder users = new UserManagerTest.Recorder();
        AppManager.getUserManager().addListener(users);
        UserManagerTest.signUp(h, AppManager.getUserManager(), users, ALICE);
        AppManager.getUserManager().removeListener(users);
        // Tests start only after the service's data initialization that follows sign-up.
        h.waitForDataInitialized();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private Bundle finish(AppRequest req) throws InterruptedException {
        return rec.finish(h, req);
    }

    /**
     * Contacts known only by phone number, with the other three fields null.
     */
    static ArrayList<Contact> byNumber(String... numbers) {
        ArrayList<Contact> l = new ArrayList<>();
        for (String n : numbers) {
            l.add(new Contact(null, null, null, n));
        }
        return l;
    }

    /**
     * Writes a blank PNG of the given size into the cache dir and returns its file uri, used as an
     * avatar to upload.
     */
    static Uri writeImage(SdkTestHelper h, String name, int width, int height) throws Exception {
        File image = new File(h.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(image);
    }

    private ConversationConnection conversations() {
        return new ConversationConnection(h.server.getUrl(h.server.getMessagingServer()));
    }

    /**
     * The conversation as the given user reads it from the server, independent of this device's
     * copy.
     */
    private Conversation seenBy(OAuthData user, String conversationId) {
        return (Conversation) SdkTestHelper.check(conversations().getConversation(user, conversationId))
                .getObject("conversation");
    }

    @Test
    public void createAddTopicAvatarLeaveAndDeleteReachTheOtherMember() throws Exception {
        OAuthData bob = h.signUpOther(BOB, "Bob");
        h.signUpOther(CAROL, "Carol");
        String aliceId = AppManager.getUserManager().getUser().id;

        String id = finish(cm.createConversation(byNumber(BOB), null)).getString(AppRequest.RESULT_CONVERSATION_ID);
        assertNotNull(id);
        Conversation stored = cm.getConversation(id, true);
        // The local copy already carries Bob's first name from his sign-up.
        assertEquals("Bob", stored.getContact(h.userId(bob)).firstName);
        assertTrue(seenBy(bob, id).isMember(aliceId));

        finish(cm.addContactsToConversation(id, byNumber(CAROL)));
        // 3 members, Alice, Bob and Carol, both locally and on the server.
        assertEquals(3, cm.getConversation(id, true).members.size());
        assertEquals(3, seenBy(bob, id).members.size());

        finish(cm.updateConversationTopic(id, "Trip"));
        assertEquals("Trip", cm.getConversation(id, false).topic);
        assertEquals("Trip", seenBy(bob, id).topic);

        finish(cm.updateConversationAvatar(id, writeImage(h, "group.png", 16, 16), "image/png"));
        String avatarUrl = cm.getConversation(id, false).avatarUrl;
        // The avatar is uploaded to the server's object store, and both copies end up with the
        // same url.
        assertTrue(avatarUrl, avatarUrl.startsWith(h.server.getUrl(h.server.getMessagingServer()) + "/system/object/"));
        assertEquals(avatarUrl, seenBy(bob, id).avatarUrl);

        // Leaving removes the local copy and reports onConversationDeleted, while the conversation
        // lives on for Bob without Alice.
        finish(cm.leaveConversation(id));
        assertNull(cm.getConversation(id, false));
        assertTrue(rec.deleted.contains(id));
        assertFalse(seenBy(bob, id).isMember(aliceId));

        String own = finish(cm.createConversation(byNumber(BOB), "Plans")).getString(AppRequest.RESULT_CONVERSATION_ID);
        assertEquals("Plans", seenBy(bob, own).topic);
        finish(cm.deleteConversation(own));
        assertNull(cm.getConversation(own, false));
        // After its creator deletes it, the server answers 400 for the conversation even to Bob.
        assertEquals(400, conversations().getConversation(bob, own).type);
    }

    @Test
    public void refreshingAllOrOneBringsWhatTheOtherMemberChanged() throws Exception {
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String id = ((Conversation) SdkTestHelper.check(conversations().createConversation(bob, byNumber(ALICE), "From Bob"))
                .getObject("conversation")).id;

        // listeners that leave when told of the stored conversation leave the others told
        List<Recorder> leaving = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Recorder r = new Recorder() {
                @Override
                public void onConversationStored(Conversation conversation) {
                    super.onConversationStored(conversation);
                    cm.removeListener(this);
                }
            };
            leaving.add(r);
            cm.addListener(r);
        }
        finish(cm.refreshConversations());
        assertEquals("From Bob", cm.getConversation(id, false).topic);
        assertTrue(rec.stored.contains(cm.getConversation(id, false)));
        for (Recorder r : leaving) {
            // Each leaving recorder got exactly one stored conversation before it removed itself.
            assertEquals(1, r.stored.size());
        }

        SdkTestHelper.check(conversations().updateTopic(bob, id, "Renamed"));
        finish(cm.refreshConversation(id));
        assertEquals("Renamed", cm.getConversation(id, false).topic);
    }

    @Test
    public void aRefreshFailsWhenTheMembersOrTheNewMessagesCanNotBeLoaded() throws Exception {
        OAuthData bob = h.signUpOther(BOB, "Bob");
        String known = ((Conversation) SdkTestHelper.check(conversations().createConversation(bob, byNumber(ALICE), "Known"))
                .getObject("conversation")).id;
        MessageConnection messages = new MessageConnection(h.server.getUrl(h.server.getMessagingServer()));
        // In the first round the conversation is not known locally, so it is refreshed once; in
        // the second it is, so "Again" lands only on the server.
        for (String body : Arrays.asList("Hello", "Again")) {
            SdkTestHelper.check(messages.sendMessage(bob, new ChatMessage(UUID.randomUUID().toString(), known, null, null,
                    0, 0, ChatMessage.ChatMessageStatus.PENDING, body)));
            if (cm.getConversation(known, false) == null) {
                finish(cm.refreshConversation(known));
            }
        }
        // The last refresh time is read first so the failed refresh can be shown not to move it.
        long refreshed = h.getSdkPreferences().getLong("conversationsrefreshedtime", 0);
        // With the known conversation's messages path failing, the full refresh fails, since there
        // is a new message to load.
        failing("/" + known + "/messages");
        rec.fail(h, cm.refreshConversations());
        assertEquals(refreshed, h.getSdkPreferences().getLong("conversationsrefreshedtime", 0));

        String fresh = ((Conversation) SdkTestHelper.check(conversations().createConversation(bob, byNumber(ALICE), "Fresh"))
                .getObject("conversation")).id;
        // A conversation this device has never seen needs its members loaded, so failing that path
        // fails a single refresh.
        failing("/" + fresh + "/members");
        rec.fail(h, cm.refreshConversation(fresh));
    }

    /**
     * The messaging server refuses every request under conversations/PATH from now on.
     */
    private void failing(String path) {
        h.server.addPart(new ServerPart(MessagingServer.ROOT + "/conversations" + path) {
            @Override
            protected Reply serve(Request req) {
                throw new Failure(500, "server_error", "down");
            }
        });
    }

    @Test
    public void aNumberNotInE164FailsCreateAndAddBeforeTheServerIsAsked() throws Exception {
        OAuthData bob = h.signUpOther(BOB, "Bob");
        // One number in national format fails the whole create with code -15, and Bob's empty list
        // on the server shows no conversation was made.
        assertEquals(-15, rec.fail(h, cm.createConversation(byNumber(BOB, "0151 33333333"), "Group")).code);
        assertTrue(((List<?>) conversations().getConversations(bob, -1, -1, 10, 0).getObject("conversations")).isEmpty());

        String id = finish(cm.createConversation(byNumber(BOB), null)).getString(AppRequest.RESULT_CONVERSATION_ID);
        // Adding a national-format number fails the same way, and the server still lists 2
        // members.
        assertEquals(-15, rec.fail(h, cm.addContactsToConversation(id, byNumber("0151 33333333"))).code);
        assertEquals(2, seenBy(bob, id).members.size());
    }

    @Test
    public void deletingOrLeavingAConversationGoneOnTheServerRemovesTheLocalCopy() throws Exception {
        OAuthData bob = h.signUpOther(BOB, "Bob");
        List<String> ids = new ArrayList<>();
        for (String topic : Arrays.asList("One", "Two")) {
            ids.add(((Conversation) SdkTestHelper.check(conversations().createConversation(bob, byNumber(ALICE), topic))
                    .getObject("conversation")).id);
        }
        finish(cm.refreshConversations());
        for (String id : ids) {
            assertNotNull(cm.getConversation(id, false));
            // the owner deletes it for every member
            SdkTestHelper.check(conversations().deleteConversation(bob, id));
        }

        // Both local copies are removed and onConversationDeleted fires for each, although the
        // server no longer holds either conversation.
        finish(cm.deleteConversation(ids.get(0)));
        finish(cm.leaveConversation(ids.get(1)));
        assertNull(cm.getConversation(ids.get(0), false));
        assertNull(cm.getConversation(ids.get(1), false));
        assertTrue(rec.deleted.containsAll(ids));
    }
}

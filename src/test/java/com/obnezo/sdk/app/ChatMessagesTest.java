/*
 * Exercises ConversationManager's message paths against the stub messaging server, with ALICE
 * signed up through the SDK on this device and BOB signed up separately, acting only through
 * direct MessageConnection and ConversationConnection calls. Each test starts a manager request,
 * waits for its outcome through ConversationManagerTest.Recorder, then compares three views: the
 * recorder's callbacks, the StorageHandler rows, and what Bob reads back from the server. setUp
 * names the Events class in the meta-data and resets its static counter before AppManager.init,
 * then registers the recorder before Alice signs up.
 */
package com.obnezo.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.storage.StorageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

    /**
     * The numbers are shared with ConversationManagerTest, so its signUpAlice and byNumber helpers
     * refer to the same users here.
     */
    static final String ALICE = ConversationManagerTest.ALICE;
    static final String BOB = ConversationManagerTest.BOB;

    private SdkTestHelper h;
    private ConversationManager cm;
    private StorageHandler sh;
    /**
     * Holds every callback the manager sends; pending, sent and the state waits below read its
     * messages, replaced and states collections to follow one send request to its end.
     */
    private final ConversationManagerTest.Recorder rec = new ConversationManagerTest.Recorder();
    /**
     * Bob's credentials for the direct server calls; Bob never goes through the SDK, so his side
     * is only what the server holds.
     */
    private OAuthData bob;

    /** The app's event listener, named in the meta-data; AppEventHandler creates it. */
    public static class Events extends AppEventListener {
        /**
         * The test holds no reference to the instance the SDK creates, so the count lives in a
         * static field; volatile makes the increment visible to the waitFor polls on the test
         * thread.
         */
        static volatile int newMessages;

        @Override
        public void onNewMessagesReceived() {
            newMessages++;
        }
    }

    @Before
    public void setUp() throws Exception {
        h = new SdkTestHelper();
        h.setMetaData("idtm_eventlistener_class", Events.class.getName());
        // The static counter outlives each test instance, so it is reset here; the tests wait for
        // it to reach exactly 1.
        Events.newMessages = 0;
        AppManager.getInstance().init(h.app);
        cm = AppManager.getConversationManager();
        cm.addListener(rec);
        sh = StorageHandler.getInstance(h.app);
        // Alice signs up through the SDK and the helper waits for the service's data
        // initialization; only then is Bob created, on the server alone.
        ConversationManagerTest.signUpAlice(h);
        bob = h.signUpOther(BOB, "Bob");
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Base URL of the stub messaging server; every direct connection and the attachment-url checks
     * build on it.
     */
    private String url() {
        return h.server.getUrl(h.server.getMessagingServer());
    }

    /**
     * Bob writes in the conversation from his own device.
     */
    private ChatMessage bobSays(String conversationId, String body) {
        // The client id is a fresh random UUID and both timestamps are zero; callers get back the
        // server's copy, with the server's id, not this pending object.
        ChatMessage pending = new ChatMessage(UUID.randomUUID().toString(), conversationId, null, null, 0, 0,
                ChatMessage.ChatMessageStatus.PENDING, body);
        return (ChatMessage) SdkTestHelper.check(new MessageConnection(url()).sendMessage(bob, pending)).getObject("message");
    }

    /**
     * Returns at most 50 messages, newest first: the image test takes index 0 as the attachment it
     * has just sent.
     */
    private List<ChatMessage> bobReads(String conversationId) {
        return (List<ChatMessage>) SdkTestHelper.check(new MessageConnection(url())
                .getMessages(bob, conversationId, false, -1, -1, 50)).getObject("messages");
    }

    /**
     * Bob starts a conversation with Alice and says hello; Alice's app refreshes and has it.
     */
    private String conversationFromBob() throws InterruptedException {
        // Bob creates the conversation with Alice as member, so Alice's device only learns of it
        // through refreshConversations; the assertion guards every test built on this helper.
        String id = ((Conversation) SdkTestHelper.check(new ConversationConnection(url())
                .createConversation(bob, ConversationManagerTest.byNumber(ALICE), null)).getObject("conversation")).id;
        bobSays(id, "Hello Alice");
        rec.finish(h, cm.refreshConversations());
        assertNotNull(cm.getConversation(id, false));
        return id;
    }

    /**
     * @return the PENDING message the app stored for a send request, found by its body or its
     * attachment's url
     */
    private ChatMessage pending(String body) {
        // The loop keeps the last match, not the first, so if several pending messages share a
        // body the most recently stored one is returned. An attachment send stores the content uri
        // as the attachment url, which is why the image test looks it up by uri.toString().
        ChatMessage pending = null;
        for (ChatMessage m : rec.messages) {
            if (m.status == ChatMessage.ChatMessageStatus.PENDING
                    && (body.equals(m.body) || (m.attachment != null && body.equals(m.attachment.url)))) {
                pending = m;
            }
        }
        assertNotNull(pending);
        return pending;
    }

    /**
     * Waits until the pending message stored by the last request was replaced by the server's.
     */
    private ChatMessage sent(String body) throws InterruptedException {
        // The temporary id is read before waiting; afterwards the replacement must carry a new id
        // and the temporary row must be gone, so the replace both stored the server's message and
        // removed the pending one.
        String tmpId = pending(body).id;
        h.waitFor(() -> rec.replaced.containsKey(tmpId));
        ChatMessage m = rec.replaced.get(tmpId);
        assertNotEquals(tmpId, m.id);
        assertNull(sh.getMessage(tmpId));
        return m;
    }

    /**
     * Matches by id only, because the server's copies and the stored ones are separate objects.
     */
    private static boolean contains(List<ChatMessage> l, String messageId) {
        for (ChatMessage m : l) {
            if (m.id.equals(messageId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTextIsStoredPendingSentReplacedAndReadByTheOtherMember() throws Exception {
        String id = conversationFromBob();

        // finish only waits for the request's own callback; the server send ends later, which is
        // why sent() waits for the replacement separately.
        rec.finish(h, cm.sendMessage(id, "Hi Bob"));
        ChatMessage m = sent("Hi Bob");
        assertEquals(ChatMessage.ChatMessageStatus.SENT, m.status);
        assertEquals("Hi Bob", sh.getMessage(m.id).body);

        assertTrue(contains(bobReads(id), m.id));
        // Once Bob has read the message, a refresh of the conversation brings its status back as
        // READ into local storage.
        rec.finish(h, cm.refreshConversation(id));
        assertEquals(ChatMessage.ChatMessageStatus.READ, sh.getMessage(m.id).status);
    }

    @Test
    public void anImageFromAContentUriIsScaledUploadedAndSent() throws Exception {
        String id = conversationFromBob();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2560x1280 PNG; the upload is expected as a 1280x640 JPEG, half the size in each
        // direction, keeping the 2:1 ratio.
        Bitmap.createBitmap(2560, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.obnezo.test.images/photo/1");
        List<InputStream> opened = new CopyOnWriteArrayList<>();
        List<InputStream> closed = new CopyOnWriteArrayList<>();
        // Each open of the uri gets a new stream that records its own close, so the test can check
        // that every stream the SDK opens, however many, is closed again.
        shadowOf(h.app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            InputStream in = new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    closed.add(this);
                }
            };
            opened.add(in);
            return in;
        });

        rec.finish(h, cm.sendDataAttachment(id, "image/png", uri));
        ChatMessage m = sent(uri.toString());
        // The attachment url now points at the server's object store instead of the content uri.
        assertTrue(m.attachment.url, m.attachment.url.startsWith(url() + "/system/object/"));
        assertEquals("image/jpeg", m.attachment.mimeType);

        // Fetched straight from the stub server so the uploaded bytes are checked, not just the
        // message's metadata.
        HttpURLConnection c = (HttpURLConnection) new URL(m.attachment.url).openConnection();
        assertEquals("image/jpeg", c.getContentType());
        Bitmap uploaded;
        try (InputStream in = c.getInputStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        assertEquals(1280, uploaded.getWidth());
        assertEquals(640, uploaded.getHeight());

        ChatMessage seen = bobReads(id).get(0);
        assertEquals(m.id, seen.id);
        assertEquals(m.attachment.url, seen.attachment.url);
        // each stream opened for the image was closed again
        assertFalse(opened.isEmpty());
        assertEquals(opened, closed);
    }

    @Test
    public void aRefusedMessageFailsAndIsSentOnResend() throws Exception {
        String id = conversationFromBob();
        String aliceId = AppManager.getUserManager().getUser().id;
        ContactConnection bobsContacts = new ContactConnection(url());
        // With Bob blocking Alice the server refuses her next send, so the pending message ends
        // FAILED instead of being replaced.
        SdkTestHelper.check(bobsContacts.block(bob, aliceId));

        rec.finish(h, cm.sendMessage(id, "Are you there?"));
        String failedId = pending("Are you there?").id;
        h.waitFor(() -> rec.states.get(failedId) == ChatMessage.ChatMessageStatus.FAILED);
        assertEquals(ChatMessage.ChatMessageStatus.FAILED, sh.getMessage(failedId).status);

        // only a failed message is sent again
        String received = cm.getMessages(id).get(1).id;
        assertEquals(-15, rec.fail(h, cm.resendMessage(received)).code);

        // After the unblock the resend goes through and the failed message is replaced under its
        // old id, like a fresh send.
        SdkTestHelper.check(bobsContacts.unblock(bob, aliceId));
        rec.finish(h, cm.resendMessage(failedId));
        h.waitFor(() -> rec.replaced.containsKey(failedId));
        ChatMessage m = rec.replaced.get(failedId);
        assertEquals("Are you there?", m.body);
        assertTrue(contains(bobReads(id), m.id));
    }

    @Test
    public void aMessageIsDeletedOnlyByItsSender() throws Exception {
        String id = conversationFromBob();
        rec.finish(h, cm.sendMessage(id, "Oops"));
        ChatMessage m = sent("Oops");

        rec.finish(h, cm.deleteMessage(m.id));
        assertNull(sh.getMessage(m.id));
        assertTrue(rec.messagesDeleted.contains(m.id));
        assertFalse(contains(bobReads(id), m.id));

        // the server refuses to delete Bob's message, which stays
        String bobs = cm.getMessages(id).get(0).id;
        // The server answers 403 for another member's message, and the local copy is kept.
        assertEquals(403, rec.fail(h, cm.deleteMessage(bobs)).code);
        assertNotNull(sh.getMessage(bobs));
    }

    @Test
    public void earlierMessagesLoadInPagesUntilTheOldestIsCached() throws Exception {
        // Bob writes m1 to m7 without conversationFromBob's refresh in between, so the single
        // refresh below meets all seven on the server.
        String id = ((Conversation) SdkTestHelper.check(new ConversationConnection(url())
                .createConversation(bob, ConversationManagerTest.byNumber(ALICE), null)).getObject("conversation")).id;
        for (int i = 1; i <= 7; i++) {
            bobSays(id, "m" + i);
        }
        rec.finish(h, cm.refreshConversations());
        // The refresh caches just one message, the newest, so each page below adds to a count that
        // starts at 1.
        assertEquals(1, cm.getMessages(id).size());

        // Pages of 3: 1 + 3 = 4 messages m7 to m4, with m4 at index 3 since the list is newest
        // first; the second page reaches 7, yet oldestCached stays false until the third call
        // finds nothing older.
        rec.finish(h, cm.loadEarlierMessages(id, 3));
        assertEquals(4, cm.getMessages(id).size());
        assertEquals("m4", cm.getMessages(id).get(3).body);
        rec.finish(h, cm.loadEarlierMessages(id, 3));
        assertEquals(7, cm.getMessages(id).size());
        assertFalse(cm.getConversation(id, false).oldestCached);
        rec.finish(h, cm.loadEarlierMessages(id, 3));
        assertTrue(cm.getConversation(id, false).oldestCached);
        // Bob's messages loaded as earlier pages are stored READ, not RECEIVED.
        for (ChatMessage m : cm.getMessages(id)) {
            assertEquals(ChatMessage.ChatMessageStatus.READ, m.status);
        }
    }

    @Test
    public void moreEarlierMessagesThanAServerPageComeInSeveralPages() throws Exception {
        String id = ((Conversation) SdkTestHelper.check(new ConversationConnection(url())
                .createConversation(bob, ConversationManagerTest.byNumber(ALICE), null)).getObject("conversation")).id;
        for (int i = 1; i <= 70; i++) {
            bobSays(id, "m" + i);
        }
        rec.finish(h, cm.refreshConversations());
        rec.finish(h, cm.loadEarlierMessages(id, 60));
        List<ChatMessage> l = cm.getMessages(id);
        // One cached message (m70) plus 60 earlier ones gives 61, from m70 down to m10 at index
        // 60; a request for 60 spans more than one server page, and m1 to m9 remain uncached.
        assertEquals(61, l.size());
        assertEquals("m10", l.get(60).body);
        assertFalse(cm.getConversation(id, false).oldestCached);
    }

    @Test
    public void theActiveConversationIsMarkedReadAndPolledWithoutPushToken() throws Exception {
        String id = conversationFromBob();
        ChatMessage second = bobSays(id, "Still there?");

        // Making the conversation active fetches Bob's second message and stores it READ; the next
        // wait shows the read state also reaches the server.
        cm.setActiveConversation(id);
        h.waitFor(() -> sh.getMessage(second.id) != null);
        assertEquals(ChatMessage.ChatMessageStatus.READ, sh.getMessage(second.id).status);
        h.waitFor(() -> {
            List<ChatMessage> l = (List<ChatMessage>) new MessageConnection(url())
                    .getMessages(bob, id, true, -1, -1, 1).getObject("messages");
            return l.get(0).status == ChatMessage.ChatMessageStatus.READ;
        });

        // no push token: the next poll comes 5 seconds later
        ChatMessage third = bobSays(id, "Hello?");
        // advanceClock moves the test clock so the 5-second poll runs without real waiting.
        h.advanceClock(Duration.ofSeconds(5));
        h.waitFor(() -> sh.getMessage(third.id) != null);

        // With no active conversation nothing polls: idleAll drains pending work, and even 5
        // seconds later Bob's fourth message is not stored.
        cm.setActiveConversation(null);
        h.idleAll();
        ChatMessage fourth = bobSays(id, "Bye");
        h.advanceClock(Duration.ofSeconds(5));
        h.idleAll();
        assertNull(sh.getMessage(fourth.id));
    }

    @Test
    public void aConversationStartedHereGetsEveryAnswerAsNew() throws Exception {
        // In a conversation Alice started and wrote in, Bob's two answers are stored RECEIVED and
        // both count as unread, and the event listener hears of new messages.
        String id = rec.finish(h, cm.createConversation(ConversationManagerTest.byNumber(BOB), null))
                .getString(AppRequest.RESULT_CONVERSATION_ID);
        rec.finish(h, cm.sendMessage(id, "Lunch?"));
        sent("Lunch?");
        ChatMessage first = bobSays(id, "Yes");
        ChatMessage second = bobSays(id, "At noon");

        rec.finish(h, cm.refreshConversations());
        assertEquals(ChatMessage.ChatMessageStatus.RECEIVED, sh.getMessage(first.id).status);
        assertEquals(ChatMessage.ChatMessageStatus.RECEIVED, sh.getMessage(second.id).status);
        assertEquals(2, cm.getConversation(id, false).nrUnreadMessages);
        h.waitFor(() -> Events.newMessages == 1);
    }

    @Test
    public void aRefreshWithAnotherMembersNewMessageReachesTheEventListener() throws Exception {
        String id = conversationFromBob();
        // A message after the first hello arrives through a plain refresh as RECEIVED and reaches
        // the app's event listener.
        ChatMessage m = bobSays(id, "News");
        rec.finish(h, cm.refreshConversations());
        assertEquals(ChatMessage.ChatMessageStatus.RECEIVED, sh.getMessage(m.id).status);
        h.waitFor(() -> Events.newMessages == 1);
    }
}

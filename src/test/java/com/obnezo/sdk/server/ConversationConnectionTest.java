package com.obnezo.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationConnectionTest {

    private static final String ALICE = "+4915111111111";
    private static final String BOB = "+4915122222222";
    private static final String CAROL = "+4915133333333";

    @Rule
    public ReplacementServerRule rs = new ReplacementServerRule();

    private OAuthData alice;
    private OAuthData bob;
    private ConversationConnection convConn;
    private MessageConnection msgConn;

    @Before
    public void setUp() {
        alice = rs.signUp(ALICE, "Alice");
        bob = rs.signUp(BOB, "Bob");
        convConn = new ConversationConnection(rs.url);
        msgConn = new MessageConnection(rs.url);
    }

    private Conversation create(OAuthData data, String topic, String... msisdns) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (String n : msisdns) {
            contacts.add(new Contact(null, null, null, n));
        }
        ResponseData resp = convConn.createConversation(data, contacts, topic);
        assertEquals(200, resp.type);
        return (Conversation) resp.getObject("conversation");
    }

    private ChatMessage send(String conversationId, String body) {
        ChatMessage pending = new ChatMessage("tmp-" + body, conversationId, null, null, 0, 0,
                ChatMessageStatus.PENDING, body);
        ResponseData resp = msgConn.sendMessage(alice, pending);
        assertEquals(200, resp.type);
        return (ChatMessage) resp.getObject("message");
    }

    private List<ChatMessage> messages(OAuthData data, String conversationId, boolean keepUnread,
                                       long since, long before, int limit) {
        ResponseData resp = msgConn.getMessages(data, conversationId, keepUnread, since, before, limit);
        assertEquals(200, resp.type);
        return (List<ChatMessage>) resp.getObject("messages");
    }

    @Test
    public void aMessageReachesTheOtherMemberAndItsStatusMovesOn() {
        Conversation conv = create(alice, null, BOB);
        assertEquals(2, conv.members.size());
        assertFalse(conv.isGroup);
        assertEquals(-1, conv.refreshedOn);

        ChatMessage sent = send(conv.id, "hello");
        assertNotEquals("tmp-hello", sent.id);
        assertEquals(ChatMessageStatus.SENT, sent.status);

        List<Conversation> convs = (List<Conversation>) convConn.getConversations(bob, 0, -1, 100, 0).getObject("conversations");
        assertEquals(1, convs.size());
        Conversation seen = convs.get(0);
        assertEquals(1, seen.nrUnreadMessages);
        assertEquals("hello", seen.lastMessage.body);
        assertEquals(conv.id, seen.lastMessage.conversationId);
        assertTrue(seen.getContact(seen.ownerId).getDisplayName().startsWith("Alice"));

        // Fetched while not on screen: received by Bob, delivered for Alice.
        assertEquals(ChatMessageStatus.RECEIVED, messages(bob, conv.id, true, -1, -1, 50).get(0).status);
        assertEquals(ChatMessageStatus.DELIVERED, messages(alice, conv.id, true, -1, -1, 50).get(0).status);

        // Bob opens the conversation: the ping reads nothing but marks all read.
        assertTrue(messages(bob, conv.id, false, System.currentTimeMillis(), -1, 0).isEmpty());
        assertEquals(ChatMessageStatus.READ, messages(alice, conv.id, true, -1, -1, 50).get(0).status);
        Conversation after = (Conversation) convConn.getConversation(bob, conv.id).getObject("conversation");
        assertEquals(0, after.nrUnreadMessages);
        assertTrue(after.lastReadOn > 0);
    }

    @Test
    public void olderPagesComeNewestFirstAndNewerPagesOldestFirst() {
        Conversation conv = create(alice, null, BOB);
        for (int i = 0; i < 5; i++) {
            send(conv.id, "m" + i);
        }
        List<ChatMessage> page = messages(bob, conv.id, true, -1, -1, 2);
        assertEquals(Arrays.asList("m4", "m3"), bodies(page));
        page = messages(bob, conv.id, true, -1, page.get(1).createdOn, 2);
        assertEquals(Arrays.asList("m2", "m1"), bodies(page));
        page = messages(bob, conv.id, true, page.get(1).createdOn, -1, 50);
        assertEquals(Arrays.asList("m2", "m3", "m4"), bodies(page));
        assertTrue(messages(bob, conv.id, true, page.get(2).createdOn, -1, 50).isEmpty());
    }

    @Test
    public void aNumberWithoutAccountIsAnSmsMemberUntilItSignsUp() {
        Conversation conv = create(alice, "Trip", BOB, CAROL);
        assertTrue(conv.isGroup);
        assertEquals(3, conv.contacts.size());

        ContactConnection cc = new ContactConnection(rs.url);
        List<MessageDelivery> mds = (List<MessageDelivery>) cc.getMessageDeliveries(alice, Arrays.asList(BOB, CAROL)).getObject("messagedeliveries");
        assertEquals(MessageDelivery.DeliveryVia.IP, mds.get(0).deliveryVia);
        assertEquals(MessageDelivery.DeliveryVia.SMS, mds.get(1).deliveryVia);
        assertTrue(mds.get(1).modifiedOn > 0);

        OAuthData carol = rs.signUp(CAROL, "Carol");
        ResponseData resp = convConn.getConversation(carol, conv.id);
        assertEquals(200, resp.type);
        assertEquals("Trip", ((Conversation) resp.getObject("conversation")).topic);
    }

    @Test
    public void topicAvatarMembersLeaveAndDeleteAreKept() {
        Conversation conv = create(alice, null, BOB);
        assertEquals("Fun", ((Conversation) convConn.updateTopic(bob, conv.id, "Fun").getObject("conversation")).topic);
        assertEquals("http://x/a.jpg", ((Conversation) convConn.updateAvatar(alice, conv.id, "http://x/a.jpg").getObject("conversation")).avatarUrl);
        assertNull(((Conversation) convConn.updateTopic(alice, conv.id, null).getObject("conversation")).topic);

        ArrayList<Contact> carol = new ArrayList<>(Arrays.asList(new Contact(null, null, null, CAROL)));
        Conversation grown = (Conversation) convConn.addContactsToConversation(alice, conv.id, carol).getObject("conversation");
        assertTrue(grown.isGroup);
        List<Contact> members = (List<Contact>) convConn.getMembers(bob, conv.id, null).getObject("contacts");
        assertEquals(3, members.size());

        assertEquals(200, convConn.leaveConversation(bob, conv.id).type);
        assertEquals(400, convConn.getConversation(bob, conv.id).type);
        assertEquals(200, convConn.deleteConversation(alice, conv.id).type);
        // Already gone: 400, which the handler takes as done.
        assertEquals(400, convConn.deleteConversation(alice, conv.id).type);
    }

    @Test
    public void anAttachmentMessageNeedsItsFilesUploadedAndComesBackWhole() {
        Conversation conv = create(alice, null, BOB);
        MessageAttachment local = MessageAttachment.newDataAttachment(null, "image/jpeg",
                "content://media/1", "content://media/1", -1);
        ChatMessage pending = new ChatMessage("tmp", conv.id, null, null, 0, 0, ChatMessageStatus.PENDING, local, null);
        assertEquals(-15, msgConn.sendMessage(alice, pending).type);

        pending.attachment = MessageAttachment.newDataAttachment("cap", "image/jpeg",
                "http://h/o/1.jpg", "http://h/o/1t.jpg", 1234);
        ChatMessage stored = (ChatMessage) msgConn.sendMessage(alice, pending).getObject("message");
        // Sending the same pending message again gives the first one back.
        assertEquals(stored.id, ((ChatMessage) msgConn.sendMessage(alice, pending).getObject("message")).id);

        ChatMessage got = messages(bob, conv.id, true, -1, -1, 50).get(0);
        assertTrue(got.isAttachmentMessage());
        assertEquals(MessageAttachment.AttachmentType.DATA, got.attachment.type);
        assertEquals("http://h/o/1.jpg", got.attachment.url);
        assertEquals(1234, got.attachment.size);
        assertEquals(1, messages(bob, conv.id, true, -1, -1, 50).size());

        assertEquals(403, msgConn.deleteMessage(bob, conv.id, got.id).type);
        assertEquals(200, msgConn.deleteMessage(alice, conv.id, got.id).type);
        assertEquals(400, msgConn.deleteMessage(alice, conv.id, got.id).type);
    }

    private static List<String> bodies(List<ChatMessage> l) {
        List<String> b = new ArrayList<>();
        for (ChatMessage m : l) {
            b.add(m.body);
        }
        return b;
    }
}

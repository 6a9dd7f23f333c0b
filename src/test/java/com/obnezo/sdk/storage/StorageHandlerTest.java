package com.obnezo.sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.MessageDelivery.DeliveryVia;
import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageHandlerTest {

    private static final long HOUR = 60L * 60L * 1000L;

    private StorageHandler sh;
    private final List<Integer> actions = new ArrayList<>();
    private final List<HashMap<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        sh = new StorageHandler(RuntimeEnvironment.getApplication());
        sh.addListener((action, values) -> {
            actions.add(action);
            events.add(values);
        });
    }

    @After
    public void tearDown() {
        sh.close();
    }

    private HashMap<String, Object> lastEvent(int action) {
        int i = actions.lastIndexOf(action);
        return i < 0 ? null : events.get(i);
    }

    @Test
    public void userIsStoredReplacedAndReadBack() {
        assertNull(sh.getUser());
        assertTrue(sh.storeUser(new User("u1", "+4915112345678", "Anna", "Berg", null)));
        assertEquals("u1", ((User) lastEvent(15).get("user")).id);

        assertTrue(sh.storeUser(new User("u2", "+4915112345679", "Ben", null, "http://a/b.png")));
        User user = sh.getUser();
        assertEquals("u2", user.id);
        assertEquals("Ben", user.firstName);
        assertEquals("http://a/b.png", user.avatarUrl);
        assertEquals("u2", sh.getUserId());

        sh.deleteUser();
        assertNull(sh.getUserId());
    }

    @Test
    public void contactsAndDeliveriesAreStoredWithTheirValidity() {
        sh.storeUser(new User("me", "+4915100000000", "Me", null, null));
        List<Contact> stored = sh.storeContacts(Arrays.asList(
                new Contact("c1", "Carl", "Dorn", "+4915111111111", null, 10, false),
                new Contact("c2", "Dina", null, "+4915122222222", null, 20, false)));
        assertEquals(2, stored.size());
        assertEquals(2, ((List<?>) lastEvent(3).get("contacts")).size());
        assertEquals("Dina", sh.getContactByMsisdn("+4915122222222").firstName);
        // an older version of a contact does not overwrite a newer one
        sh.storeContact(new Contact("c2", "Old", null, "+4915122222222", null, 5, false));
        assertEquals("Dina", sh.getContact("c2").firstName);
        assertEquals(20, sh.getContactsLatestModifiedOn());

        long now = System.currentTimeMillis();
        sh.storeMessageDeliveries(Arrays.asList(
                new MessageDelivery("+4915111111111", DeliveryVia.IP, now),
                new MessageDelivery("+4915133333333", DeliveryVia.SMS, now - 13 * HOUR)));
        assertEquals(2, ((List<?>) lastEvent(14).get("messagedeliveries")).size());
        assertEquals(DeliveryVia.IP, sh.getMessageDelivery("+4915111111111").deliveryVia);
        // deliveries are valid for 12 hours
        assertEquals(Arrays.asList("+4915111111111"), sh.getValidMessageDeliveryNumbers(now - 12 * HOUR));

        sh.storeExternalData(Arrays.asList(new ExternalData("+4915111111111", "x", now),
                new ExternalData("+4915133333333", "y", now - 13 * HOUR)));
        assertEquals("x", sh.getExternalData("+4915111111111").data);
        assertEquals(Arrays.asList("+4915111111111"), sh.getValidExternalDataMsisdns(now - 12 * HOUR));

        sh.storeNativeMessage(new NativeMessage(1, "+4915133333333", "hi", 100, true, true));
        assertTrue(sh.getNativeMessage("+4915133333333", "hi", 100, true).synced);
        assertNull(sh.getNativeMessage("+4915133333333", "hi", 100, false));
    }

    private ChatMessage text(String id, long createdOn, String body) {
        return new ChatMessage(id, "conv", "me", "me", createdOn, createdOn, ChatMessageStatus.SENT, body);
    }

    @Test
    public void conversationMessagesArePagedReplacedUpdatedAndDeleted() {
        sh.storeUser(new User("me", "+4915100000000", "Me", null, null));
        Conversation conv = new Conversation("conv", null, "me", 1, 1, 0, null, null, false, 0, false, false, 0);
        conv.addContact(new Contact("me", "Me", null, "+4915100000000", null, 1, false));
        conv.addContact(new Contact("c1", "Carl", null, "+4915111111111", null, 1, false));
        conv.addMember("me");
        conv.addMember("c1");
        assertTrue(sh.storeConversation(conv));
        assertEquals("conv", ((Conversation) lastEvent(1).get("conversation")).id);

        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            messages.add(text("m" + i, i * 1000, "text " + i));
        }
        sh.storeMessages("conv", messages);
        assertEquals(5, ((List<?>) lastEvent(5).get("messages")).size());

        // newest first, two per page; the next page starts before the oldest shown message
        List<ChatMessage> page = sh.getMessages("conv", null, -1, 2);
        assertEquals(Arrays.asList("m5", "m4"), ids(page));
        page = sh.getMessages("conv", "m4", 4000, 2);
        assertEquals(Arrays.asList("m3", "m2"), ids(page));

        ChatMessage pending = new ChatMessage("tmp", "conv", "me", "me", 6000, 6000, ChatMessageStatus.PENDING, "new");
        sh.storeMessage(pending);
        assertEquals(Arrays.asList("tmp"), ids(sh.getMessages(ChatMessageStatus.PENDING, "conv", null, true)));
        sh.replaceMessage("tmp", false, text("m6", 6000, "new"));
        assertEquals("tmp", lastEvent(7).get("tmpmessageid"));
        assertNull(sh.getMessage("tmp"));
        assertEquals("new", sh.getMessage("m6").body);

        assertTrue(sh.updateChatMessageStatus("conv", "m6", ChatMessageStatus.READ));
        assertEquals(ChatMessageStatus.READ, lastEvent(8).get("status"));
        assertEquals(ChatMessageStatus.READ, sh.getMessage("m6").status);

        assertTrue(sh.deleteMessage("m1"));
        assertEquals("m1", lastEvent(10).get("messageid"));
        assertEquals(5, sh.getNrMessages("conv"));

        assertTrue(sh.deleteConversation("conv"));
        assertEquals("conv", lastEvent(2).get("conversationid"));
        assertNull(sh.getConversation("conv", true));
        assertFalse(sh.containsConversation("conv"));
    }

    @Test
    public void aMigrationStepThatFailsFailsTheOpenAndKeepsTheOldVersion() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("idtm_storage_dbase");
        file.getParentFile().mkdirs();
        // a version 55 database without the convcontacts table, so the step to 56 fails
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE conversations (id TEXT)");
        db.setVersion(55);
        db.close();
        try {
            sh.getWritableDatabase();
            fail("opened an unmigrated database");
        } catch (SQLiteException expected) {
        }
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(55, db.getVersion());
        db.close();
    }

    private static List<String> ids(List<ChatMessage> l) {
        List<String> ids = new ArrayList<>();
        for (ChatMessage m : l) {
            ids.add(m.id);
        }
        return ids;
    }
}

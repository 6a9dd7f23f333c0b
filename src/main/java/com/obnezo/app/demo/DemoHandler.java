/*
 * Supplies fixed sample chat data: six conversations with ids conv0 to conv5, their messages, a
 * contact list and two word matches. Nothing is cached, so every call builds new objects. Public
 * lookups dispatch on the conversation id to paired private builders. Each getConversationN first
 * calls getChatMessagesN, then passes the first message of that list and the list from getContacts
 * to a new Conversation. Message ids are the conversation id followed by the message's index in
 * its list, and getMWMatches depends on that scheme.
 */
package com.obnezo.app.demo;

import android.util.Log;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MagicWord;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every member is static and the class holds no mutable state, so two calls with the same
 * arguments return separate objects with equal content, apart from timestamps taken from the
 * clock.
 */
public final class DemoHandler {

    /**
     * Log tag used by getMWMatches for its messages.
     */
    public static final String TAG = "app_DemoHandler";

    /**
     * As a static final boolean, this is a compile-time constant that is inlined into any code
     * reading it, so changing it needs those callers recompiled.
     */
    public static final boolean DEMO = false;

    /**
     * Returns all six conversations in id order, conv0 first. A single contact list is built once
     * per call and the same instance is handed to every conversation's addContacts.
     */
    public static final ArrayList<Conversation> getConversations(String userId) {

        ArrayList<Conversation> buf = new ArrayList<Conversation>();

        ArrayList<Contact> contacts = getContacts(userId);

        buf.add(getConversation0(contacts, "conv0", userId));
        buf.add(getConversation1(contacts, "conv1", userId));
        buf.add(getConversation2(contacts, "conv2", userId));
        buf.add(getConversation3(contacts, "conv3", userId));
        buf.add(getConversation4(contacts, "conv4", userId));
        buf.add(getConversation5(contacts, "conv5", userId));

        return buf;
    }

    /**
     * Returns conv1, conv3 and conv5 in that order. They are rebuilt from scratch, so they are not
     * the same instances that getConversations returns.
     */
    public static final ArrayList<Conversation> getFavoriteConversations(String userId) {

        ArrayList<Conversation> buf = new ArrayList<Conversation>();

        ArrayList<Contact> contacts = getContacts(userId);

        buf.add(getConversation1(contacts, "conv1", userId));
        buf.add(getConversation3(contacts, "conv3", userId));
        buf.add(getConversation5(contacts, "conv5", userId));

        return buf;
    }

    /**
     * A fixed value, not counted from the conversations or messages built in this class.
     */
    public static final int getTotalUnreadMessageCount() {
        return 2;
    }

    /**
     * Matches the id against conv0 to conv5 in turn and returns null for any other id. The contact
     * list is still built for an unknown id. A null conversationId throws NullPointerException
     * because equals is called on it.
     */
    public static final Conversation getConversation(String conversationId, String userId) {

        ArrayList<Contact> contacts = getContacts(userId);

        return conversationId.equals("conv0") ?
                getConversation0(contacts, "conv0", userId) :
                conversationId.equals("conv1") ?
                        getConversation1(contacts, "conv1", userId) :
                        conversationId.equals("conv2") ?
                                getConversation2(contacts, "conv2", userId) :
                                conversationId.equals("conv3") ?
                                        getConversation3(contacts, "conv3", userId) :
                                        conversationId.equals("conv4") ?
                                                getConversation4(contacts, "conv4", userId) :
                                                conversationId.equals("conv5") ?
                                                        getConversation5(contacts, "conv5", userId) :
                                                        null;
    }

    /**
     * Only the message ids conv52 and conv51 produce a match; any other id gives an empty,
     * non-null list. A null id is logged and then throws NullPointerException at the equals call.
     */
    public static final List<MWMatch> getMWMatches(String messageId) {
        Log.i(TAG, "messageId: " + messageId);
        List<MWMatch> matches = new ArrayList<MWMatch>();
        if (messageId.equals("conv52")) {
            Log.i(TAG, "adding mwmatch");
            // conv52 is the third message of conv5, "Do you want to have dinner together soon?".
            // Counting characters from 0, "dinner" starts at 20 and ends before 26 (20 + 6
            // letters), so the two numbers bracket the word as a half-open range.
            matches.add(new MWMatch(messageId, 20, 26, "dinner", new MagicWord(messageId, "http://test.com")));
        } else if (messageId.equals("conv51")) {
            Log.i(TAG, "adding mwmatch");
            // conv51 is the second message of conv5. In its text, "city" occupies characters 40 up
            // to 44 (40 + 4 letters), using the same half-open counting as the match above.
            matches.add(new MWMatch(messageId, 40, 44, "city", new MagicWord(messageId, "http://test.com")));
        }


        return matches;
    }

    /**
     * Uses the same id chain as getConversation. An unknown id returns null rather than an empty
     * list, so callers must check for null.
     */
    public static final ArrayList<ChatMessage> getChatMessages(String conversationId, String userId) {

        return conversationId.equals("conv0") ?
                getChatMessages0("conv0", userId) :
                conversationId.equals("conv1") ?
                        getChatMessages1("conv1", userId) :
                        conversationId.equals("conv2") ?
                                getChatMessages2("conv2", userId) :
                                conversationId.equals("conv3") ?
                                        getChatMessages3("conv3", userId) :
                                        conversationId.equals("conv4") ?
                                                getChatMessages4("conv4", userId) :
                                                conversationId.equals("conv5") ?
                                                        getChatMessages5("conv5", userId) :
                                                        null;

    }

    /**
     * Unlike the other five builders, this one passes userId rather than a contact id as the third
     * constructor argument.
     */
    private static final Conversation getConversation0(ArrayList<Contact> contacts, String conversationId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages0(conversationId, userId);

        // msg.get(0) requires getChatMessages0 to return at least one message, or it throws
        // IndexOutOfBoundsException. The messages are listed newest first, so this is the
        // latest-timed message.
        Conversation c = new Conversation(
                conversationId,
                "Camping trip",
                userId,
                0L,
                0L,
                0L,
                "avatar",
                msg.get(0),
                true,
                1,
                true,
                false,
                0);

        c.addContacts(contacts);
        return c;
    }

    private static final ArrayList<ChatMessage> getChatMessages0(String conversationId, String userId) {

        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();

        // Starts from the current date and time in the default time zone. Only hour and minute are
        // overwritten below, so the date is today and the seconds and milliseconds come from the
        // moment of the call.
        Calendar c = Calendar.getInstance();

        // One Calendar is reused for all three messages. Each pair of set calls replaces the
        // previous hour and minute before getTimeInMillis is read, giving 14:47, 14:45 and 14:44,
        // newest first.
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 47);
        // The id here is conversationId + "0", which gives "conv00". The sender is userId, so this
        // message comes from the local user.
        buf.add(new ChatMessage(
                conversationId + "0",
                conversationId,
                userId,
                userId,
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "Hey Daniel, how far are we on planning our camping trip?"));

        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 45);
        // Sent by contact6, who appears in getContacts but has no conversation of their own.
        buf.add(new ChatMessage(
                conversationId + "1",
                conversationId,
                "contact6",
                "contact6",
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "I can free up my schedule next weekend."));

        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 44);
        buf.add(new ChatMessage(
                conversationId + "2",
                conversationId,
                "contact1",
                "contact1",
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "I am really looking forward to this guys. Let's try to plan a date asap."));

        return buf;
    }

    private static final Conversation getConversation1(ArrayList<Contact> contacts, String conversationId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages1(conversationId, userId);

        // Passes contact1 and a bundled asset path where conv0 passes userId and a plain
        // placeholder string.
        Conversation c = new Conversation(
                conversationId,
                "Zoë Daniëls",
                "contact1",
                0L,
                0L,
                0L,
                "file:///android_asset/demo/Avatar-03.png",
                msg.get(0),
                true,
                0,
                false,
                false,
                0);

        c.addContacts(contacts);
        return c;
    }

    private static final ArrayList<ChatMessage> getChatMessages1(String conversationId, String userId) {

        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();

        Calendar c = Calendar.getInstance();

        // The single message is timed at 14:28 today. Its seconds and milliseconds still come from
        // the current clock, so the value differs between calls.
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 28);
        buf.add(new ChatMessage(
                conversationId + "0",
                conversationId,
                "contact1",
                "contact1",
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "My holiday was so amazing. Can't wait to go back next year!"));
        return buf;
    }

    private static final Conversation getConversation2(ArrayList<Contact> contacts, String conversationId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages2(conversationId, userId);

        Conversation c = new Conversation(
                conversationId,
                "Jessica Goldman",
                "contact2",
                0L,
                0L,
                0L,
                "file:///android_asset/demo/Avatar-02.png",
                msg.get(0),
                true,
                0,
                false,
                false,
                0);

        c.addContacts(contacts);
        return c;
    }

    private static final ArrayList<ChatMessage> getChatMessages2(String conversationId, String userId) {

        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();

        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 15);
        // Builds a sticker from a bundled asset. The first argument is null, the full asset URL is
        // passed twice, and the path relative to the assets folder is passed last.
        MessageAttachment ma = MessageAttachment.newStickerAttachment(
                null,
                "image/png",
                "file:///android_asset/stickers/cats/cat_0005.png",
                "file:///android_asset/stickers/cats/cat_0005.png",
                "stickers/cats/cat_0005.png");
        // Uses the ChatMessage overload that takes an attachment and a trailing null instead of a
        // text body.
        buf.add(new ChatMessage(
            conversationId + "0",
            conversationId,
            userId,
            userId,
            c.getTimeInMillis(),
            c.getTimeInMillis(),
            ChatMessage.ChatMessageStatus.SENT,
            ma,
            null));

        // Timed three minutes before the sticker (14:12 against 14:15), keeping the list newest
        // first so get(0) yields the sticker message.
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 12);
        buf.add(new ChatMessage(
                conversationId + "1",
                conversationId,
                "contact2",
                "contact2",
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "I think we should check it out"));

        return buf;
    }

    private static final Conversation getConversation3(ArrayList<Contact> contacts, String conversationId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages3(conversationId, userId);

        // Built the same way as conv1 and conv2, except that the tenth argument is 1, as in conv0,
        // rather than 0.
        Conversation c = new Conversation(
                conversationId,
                "Rick Johnson",
                "contact3",
                0L,
                0L,
                0L,
                "file:///android_asset/demo/Avatar-04.png",
                msg.get(0),
                true,
                1,
                false,
                false,
                0);

        c.addContacts(contacts);
        return c;
    }

    private static final ArrayList<ChatMessage> getChatMessages3(String conversationId, String userId) {

        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();

        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 56);
        buf.add(new ChatMessage(
                conversationId + "0",
                conversationId,
                "contact3",
                "contact3",
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "It was pretty cheap. They might still have on in store actually."));

        return buf;
    }

    private static final Conversation getConversation4(ArrayList<Contact> contacts, String conversationId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages4(conversationId, userId);

        // Passes the plain string "avatar" in place of an asset URL, as conv0 does.
        Conversation c = new Conversation(
                conversationId,
                "Tyler Reed",
                "contact4",
                0L,
                0L,
                0L,
                "avatar",
                msg.get(0),
                true,
                0,
                false,
                false,
                0);

        c.addContacts(contacts);
        return c;
    }

    private static final ArrayList<ChatMessage> getChatMessages4(String conversationId, String userId) {

        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();

        Calendar c = Calendar.getInstance();

        // A single message from the local user at 13:51 today.
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 51);
        buf.add(new ChatMessage(
                conversationId + "0",
                conversationId,
                userId,
                userId,
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "Tyler how are you? It's been ages since we have..."));
        return buf;
    }

    private static final Conversation getConversation5(ArrayList<Contact> contacts, String conversationId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages5(conversationId, userId);

        // Passed through getChatMessages5, this conversation carries the message ids conv50,
        // conv51 and conv52 that getMWMatches recognises.
        Conversation c = new Conversation(
                conversationId,
                "Amy Palmer",
                "contact5",
                0L,
                0L,
                0L,
                "file:///android_asset/demo/Avatar-01.png",
                msg.get(0),
                true,
                0,
                false,
                false,
                0);

        c.addContacts(contacts);
        return c;
    }

    private static final ArrayList<ChatMessage> getChatMessages5(String conversationId, String userId) {

        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();

        Calendar c = Calendar.getInstance();

        // Three messages at 11:54, 11:52 and 11:50. Index 0 comes from contact5 and indexes 1 and
        // 2 from userId.
        c.set(Calendar.HOUR_OF_DAY, 11);
        c.set(Calendar.MINUTE, 54);
        buf.add(new ChatMessage(
                conversationId + "0",
                conversationId,
                "contact5",
                "contact5",
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "We can go tonight if you want?"));

        c.set(Calendar.HOUR_OF_DAY, 11);
        c.set(Calendar.MINUTE, 52);
        // Its id resolves to conv51. Editing this text moves the word that getMWMatches marks at
        // characters 40 to 44, so the two must be changed together.
        buf.add(new ChatMessage(
                conversationId + "1",
                conversationId,
                userId,
                userId,
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "I haven't got time yet to check out the city since I moved here"));


        c.set(Calendar.HOUR_OF_DAY, 11);
        c.set(Calendar.MINUTE, 50);
        // Its id resolves to conv52. The match at characters 20 to 26 in getMWMatches depends on
        // this exact wording.
        buf.add(new ChatMessage(
                conversationId + "2",
                conversationId,
                userId,
                userId,
                c.getTimeInMillis(),
                c.getTimeInMillis(),
                ChatMessage.ChatMessageStatus.SENT,
                "Do you want to have dinner together soon?"));

        return buf;
    }

    /**
     * Returns a new empty list on each call, so callers may modify it without affecting later
     * calls.
     */
    public static final ArrayList<AddressBookContact> getAddressBookContacts() {

        return new ArrayList<AddressBookContact>();
    }

    /**
     * Builds seven contacts: the local user under the given userId first, then contact1 to
     * contact6. Some entries have null avatar paths.
     */
    public static final ArrayList<Contact> getContacts(String userId) {

        ArrayList<Contact> buf = new ArrayList<Contact>();

        // The clock is read once, so every contact built in this call gets the same time value.
        long time = System.currentTimeMillis();

        buf.add(new Contact(userId, "Me", "Me", "+00000000", null, time, false));
        buf.add(new Contact("contact1", "Zoë", "Daniëls", "+11111111", "file:///android_asset/demo/Avatar-01.png", time, false));
        buf.add(new Contact("contact2", "Jessica", "Goldman", "+22222222", "file:///android_asset/demo/Avatar-02.png", time, false));
        buf.add(new Contact("contact3", "Rick", "Johnson", "+33333333", "file:///android_asset/demo/Avatar-04.png", time, false));
        buf.add(new Contact("contact4", "Tyler", "Reed", "+44444444", null, time, false));
        buf.add(new Contact("contact5", "Amy", "Palmer", "+55555555", "file:///android_asset/demo/Avatar-03.png", time, false));
        buf.add(new Contact("contact6", "Jack", "Smith", "+66666666", null, time, false));

        return buf;
    }
}

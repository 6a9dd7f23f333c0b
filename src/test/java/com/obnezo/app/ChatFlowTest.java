/*
 * Drives Alice's chat screens through their views while other users act on the replacement
 * messaging server through the connection classes. setUp resets the magic-word singletons, points
 * the magic-word server address at its stub, signs Alice up in the app and then signs Bob up
 * separately, so each test starts with a logged-in, initialized app and Bob's token. Tests build
 * state with conversation(), say() and send(), open screens with Robolectric, and find rows by
 * their body text with row(). Screen work runs asynchronously, so checks on its results wait with
 * sdk.waitFor or idle the main looper after a click. nextActivity() takes the activities the app
 * started, one per call.
 */
package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.util.LocationManager;
import com.obnezo.mw.sdk.app.MWManager;
import com.obnezo.mw.sdk.storage.MWStorageHandler;
import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.stubs.server.MessagingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The chat screens against the replacement server, driven through their views: Alice uses the
 * app; Bob (and Carol) write from their own devices through the connection classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {

    /**
     * Phone numbers double as sign-up identities and as the contacts a conversation is created
     * with.
     */
    private static final String ALICE = "+4915111111111";
    private static final String BOB = "+4915122222222";
    private static final String CAROL = "+4915133333333";

    private SdkTestHelper sdk;
    private MessagingServer messaging;
    private ConversationManager cm;
    /**
     * Bob's token for acting as Bob on the server, outside the app.
     */
    private OAuthData bob;

    @Before
    public void setUp() throws Exception {
        // The magic-word singletons outlive a test's Application.
        for (Class<?> c : new Class<?>[] {MWManager.class, MWStorageHandler.class}) {
            // Each class keeps its singleton in a static field named instance; it is read and
            // cleared reflectively because the test cannot reach it otherwise.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Only the storage handler is closed before being cleared, so the next test's
            // Application does not find an old open handler.
            if (f.get(null) instanceof MWStorageHandler) {
                ((MWStorageHandler) f.get(null)).close();
            }
            f.set(null, null);
        }
        sdk = new SdkTestHelper();
        messaging = sdk.server.getMessagingServer();
        // Set before AppManager.init so the app's magic-word client is built with the stub's
        // address.
        sdk.setMetaData(MWManager.META_SERVER_URL, sdk.server.getUrl(sdk.server.getMagicWordServer()));

        AppManager.getInstance().init(sdk.app);
        cm = AppManager.getConversationManager();
        UserManager um = AppManager.getUserManager();
        // The order matters: request a code, wait until the stub server has recorded it, verify
        // with that code, wait for the login, then wait for the first data load, before any test
        // touches the managers.
        um.signupRequestCode(ALICE, "secret", null);
        sdk.waitFor(() -> messaging.getVerificationCode(ALICE) != null);
        um.signupVerifyCode(ALICE, messaging.getVerificationCode(ALICE));
        sdk.waitFor(um::isLoggedIn);
        sdk.waitForDataInitialized();
        bob = sdk.signUpOther(BOB, "Bob");
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void theHomeListShowsAConversationAndOpensIt() throws Exception {
        String id = conversation(bob, null, "Hello Alice", ALICE);
        say(bob, id, "Are you there?");

        // The screen shows what is stored, then what its refresh brought.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.conversations);
        // The list first shows what is stored and then what its refresh brought, so the test waits
        // for the unread badge and not just for the row.
        sdk.waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.unread) != null);
        View row = list.getChildAt(0);
        // The expected unread count is taken from the conversation manager rather than a fixed
        // number.
        assertEquals(String.valueOf(cm.getConversation(id, false).nrUnreadMessages), text(row, R.id.unread));
        assertEquals("Bob", text(row, R.id.title));
        assertEquals("Are you there?", text(row, R.id.last_message));

        list.performItemClick(row, 0, 0);
        Intent intent = nextActivity(ChatActivity.class);
        assertEquals(id, intent.getStringExtra("conversationid"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        sdk.waitFor(() -> row(chat, "Hello Alice") != null);
        assertEquals("Bob", text(chat.findViewById(R.id.conversation_info_layout), R.id.conversation_title));

        click(chat.findViewById(R.id.conversation_info_layout));
        intent = nextActivity(ConvSettingsActivity.class);
        assertEquals(id, intent.getStringExtra("conversationid"));
        // The default passed is true, so this checks that the extra is present and false for a
        // two-person conversation.
        assertFalse(intent.getBooleanExtra("isgroup", true));
    }

    @Test
    @Config(qualifiers = "h960dp")
    public void messagesShowWithTheirDateHeaderAndSenderNames() throws Exception {
        OAuthData carol = sdk.signUpOther(CAROL, "Carol");
        String id = conversation(bob, "Trip", "one", ALICE, CAROL);
        say(carol, id, "two");
        say(bob, id, "three");
        say(bob, id, "four");
        ChatActivity chat = openChat(id, "one");
        // Fetches what Carol and Bob said after conversation() last refreshed, since openChat only
        // waited for "one".
        cm.refreshConversation(id);
        sdk.waitFor(() -> row(chat, "two") != null && row(chat, "three") != null && row(chat, "four") != null);
        assertEquals("Trip", text(chat.findViewById(R.id.conversation_info_layout), R.id.conversation_title));

        // The day heads its first message only; a name heads each change of sender.
        assertEquals(chat.getString(R.string.app_date_today), text(row(chat, "one"), R.id.date));
        // Traced: "one" from Bob gets the day and a name; "two" from Carol gets a name but no day;
        // "three" switches back to Bob and is named; "four" follows Bob again, so its name is
        // hidden and text() gives null.
        assertEquals("Bob", text(row(chat, "one"), R.id.sender));
        assertNull(text(row(chat, "two"), R.id.date));
        assertEquals("Carol", text(row(chat, "two"), R.id.sender));
        assertEquals("Bob", text(row(chat, "three"), R.id.sender));
        assertNull(text(row(chat, "four"), R.id.sender));
    }

    @Test
    public void aTextSentShowsPendingThenSentAndAnAnswerComesByPolling() throws Exception {
        String id = conversation(bob, null, "Hello Alice", ALICE);
        ChatActivity chat = openChat(id, "Hello Alice");
        View send = chat.findViewById(R.id.button_send);
        // Sending stays disabled while the text field is empty.
        assertFalse(send.isEnabled());

        EditText text = chat.findViewById(R.id.text);
        text.setText("Hi Bob");
        // While the replacement is held, the send gets no answer.
        synchronized (messaging) {
            click(send);
            // The field is cleared at once on click, before any answer arrives, and the pending
            // icon is checked while the server is still held.
            assertEquals("", text.getText().toString());
            sdk.waitFor(() -> status(chat, "Hi Bob") == R.drawable.chat_indicator_pending);
        }
        sdk.waitFor(() -> status(chat, "Hi Bob") == R.drawable.chat_indicator_sent);
        // Reads the conversation as Bob to confirm the server stored Alice's text, expected as the
        // first message returned.
        List<?> seen = (List<?>) SdkTestHelper.check(new MessageConnection(url())
                .getMessages(bob, id, false, -1, -1, 10)).getObject("messages");
        assertEquals("Hi Bob", ((ChatMessage) seen.get(0)).body);

        // The open chat polls its conversation (there is no push here).
        say(bob, id, "Hi Alice");
        // Five seconds on the test clock is enough for the open chat's poll to run and fetch Bob's
        // reply.
        sdk.advanceClock(Duration.ofSeconds(5));
        sdk.waitFor(() -> row(chat, "Hi Alice") != null);

        // The attach button offers the six kinds of SendAttachmentActivity.
        click(chat.findViewById(R.id.button_attach));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, shadowOf(menu).getItems().length);
        // The menu's last item, index 5 of the six, is the place kind.
        shadowOf(menu).clickOnItem(5);
        Intent intent = nextActivity(SendAttachmentActivity.class);
        assertEquals(id, intent.getStringExtra("conversationid"));
        assertEquals(SendAttachmentActivity.TYPE_PLACE, intent.getIntExtra("type", -1));
    }

    @Test
    public void aFailedMessageIsSentAgainWithResend() throws Exception {
        String id = conversation(bob, null, "Hello Alice", ALICE);
        ContactConnection bobsContacts = new ContactConnection(url());
        String aliceId = AppManager.getUserManager().getUser().id;
        // Bob blocking Alice makes her send fail, so the row shows the failed icon and the resend
        // button.
        SdkTestHelper.check(bobsContacts.block(bob, aliceId));
        ChatActivity chat = openChat(id, "Hello Alice");

        ((EditText) chat.findViewById(R.id.text)).setText("Are you there?");
        click(chat.findViewById(R.id.button_send));
        sdk.waitFor(() -> status(chat, "Are you there?") == R.drawable.chat_indicator_failed);
        View resend = row(chat, "Are you there?").findViewById(R.id.resend);
        assertEquals(View.VISIBLE, resend.getVisibility());

        // Unblocking first lets the resend succeed; afterwards the resend button is hidden again.
        SdkTestHelper.check(bobsContacts.unblock(bob, aliceId));
        click(resend);
        sdk.waitFor(() -> status(chat, "Are you there?") == R.drawable.chat_indicator_sent);
        assertEquals(View.GONE, row(chat, "Are you there?").findViewById(R.id.resend).getVisibility());
    }

    @Test
    public void aLongPressCopiesOrDeletesAMessage() throws Exception {
        String id = conversation(bob, null, "Hello Alice", ALICE);
        ChatActivity chat = openChat(id, "Hello Alice");
        ((EditText) chat.findViewById(R.id.text)).setText("Oops");
        click(chat.findViewById(R.id.button_send));
        sdk.waitFor(() -> status(chat, "Oops") == R.drawable.chat_indicator_sent);

        // In the long-press menu, item 1 copies the text to the clipboard and shows a toast.
        longPress(row(chat, "Oops").findViewById(R.id.body)).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) sdk.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Oops", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.app_toast_message_copied), ShadowToast.getTextOfLatestToast());

        // Item 0 deletes, but only after the confirmation dialog's positive button.
        longPress(row(chat, "Oops").findViewById(R.id.body)).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.app_dialog_message_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the deleted row goes away; the earlier message stays.
        sdk.waitFor(() -> row(chat, "Oops") == null);
        assertNotNull(row(chat, "Hello Alice"));
    }

    @Test
    public void scrollingToTheTopLoadsEarlierMessages() throws Exception {
        String id = conversation(bob, null, null, ALICE);
        for (int i = 1; i <= 60; i++) {
            say(bob, id, "m" + i);
        }
        cm.refreshConversations();
        // After the refresh only the last message, m60, is stored for the conversation.
        sdk.waitFor(() -> cm.getMessages(id).size() == 1);
        // The last message is stored; the chat asks the server for a page before it.
        ChatActivity chat = openChat(id, "m60");
        ListView lv = chat.findViewById(android.R.id.list);
        // The adapter holds one item more than the 51 messages expected once the page before m60
        // has arrived.
        sdk.waitFor(() -> lv.getAdapter().getCount() == 1 + 51);

        lv.smoothScrollToPosition(0);
        // At most 100 rounds of 50 ms idling plus idleAll, ending early once all 60 messages are
        // in, so a missing load fails the assertion below instead of hanging.
        for (int i = 0; i < 100 && lv.getAdapter().getCount() < 1 + 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sdk.idleAll();
        }
        assertEquals(1 + 60, lv.getAdapter().getCount());
        // With all 60 loaded, m1 sits right after the adapter's leading item.
        assertEquals("m1", ((ChatItem) lv.getItemAtPosition(1)).message.body);
    }

    @Test
    public void aMagicWordOpensItsPage() throws Exception {
        sdk.server.getMagicWordServer().addMagicWord("pizza", "http://mw.test/pizza");
        // Where the user is goes with the message to the magic-word server.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A last known GPS location is made available, with a current time, so a location is at
        // hand when the message is checked.
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.6);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        String id = conversation(bob, null, "Pizza tonight?", ALICE);
        ChatActivity chat = openChat(id, "Pizza tonight?");
        TextView body = row(chat, "Pizza tonight?").findViewById(R.id.body);
        sdk.waitFor(() -> magicWord(body) != null);

        // The span's click handler is called directly, as a tap on the marked word would.
        magicWord(body).onClick(body);
        Intent intent = nextActivity(WebActivity.class);
        assertEquals("http://mw.test/pizza", intent.getStringExtra("url"));
        assertEquals("Bob", intent.getStringExtra("title"));
        // Index 0 of the location the stub last received is the latitude set above.
        assertEquals(48.1, sdk.server.getMagicWordServer().getLastLocation()[0], 0);
    }

    @Test
    public void aMagicWordIsMarkedWhenTheWaitForALocationFixEnds() throws Exception {
        sdk.server.getMagicWordServer().addMagicWord("pizza", "http://mw.test/pizza");
        // Locations allowed, a provider on, but no location known and no fix coming.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        String id = conversation(bob, null, "Pizza tonight?", ALICE);
        ChatActivity chat = openChat(id, "Pizza tonight?");
        assertNull(magicWord(row(chat, "Pizza tonight?").findViewById(R.id.body)));

        // One second past the fix timeout, with no location ever arriving.
        sdk.advanceClock(Duration.ofMillis(LocationManager.FIX_TIMEOUT_MS + 1000));
        sdk.waitFor(() -> magicWord(row(chat, "Pizza tonight?").findViewById(R.id.body)) != null);
        // The word is still marked after the timeout, and the server's last location being null
        // shows it was asked without one.
        assertNull("asked without a location", sdk.server.getMagicWordServer().getLastLocation());
    }

    /** The magic word marked in a message's text, or null. */
    private static ClickableSpan magicWord(TextView body) {
        // Links are ClickableSpans too, so URLSpans are skipped; the first other clickable span is
        // taken as the magic word.
        for (ClickableSpan span : ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)) {
            if (!(span instanceof URLSpan)) {
                return span;
            }
        }
        return null;
    }

    @Test
    public void anImageOpensInTheViewer() throws Exception {
        String id = conversation(bob, null, "Look", ALICE);
        String picture = url() + "/system/object/picture";
        send(bob, attachment(id, "image/png", picture));
        ChatActivity chat = openChat(id, "Look");
        // The attachment's row has an image view once the message has loaded.
        sdk.waitFor(() -> child(chat, R.id.image) != null);

        click(child(chat, R.id.image));
        Intent intent = nextActivity(ImageActivity.class);
        assertEquals(picture, intent.getStringExtra("url"));
        assertEquals("Bob", intent.getStringExtra("title"));
    }

    @Test
    public void anAudioClipPlaysAndPauses() throws Exception {
        String id = conversation(bob, null, "Listen", ALICE);
        String clip = url() + "/system/object/clip";
        // Registers the clip with Robolectric's media player as 3000 ms long with no preparation
        // delay, so playing it needs no real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        send(bob, attachment(id, "audio/mp4", clip));
        ChatActivity chat = openChat(id, "Listen");
        sdk.waitFor(() -> child(chat, R.id.audionote) != null);
        View audio = child(chat, R.id.audionote);
        assertEquals(chat.getString(R.string.app_audio_play), audio.getContentDescription());

        // The content description flips between play and pause with each click.
        click(audio);
        sdk.waitFor(() -> chat.getString(R.string.app_audio_pause).equals(audio.getContentDescription()));
        click(audio);
        sdk.waitFor(() -> chat.getString(R.string.app_audio_play).equals(audio.getContentDescription()));
        // 3000 ms shows as 00:03, and the position still reads 00:00 after playing and pausing.
        assertEquals("00:00 / 00:03", text(audio, R.id.audio_time));
    }

    @Test
    public void settingsChangeTheTopicLeaveAndDelete() throws Exception {
        OAuthData carol = sdk.signUpOther(CAROL, "Carol");
        String group = conversation(bob, "Trip", null, ALICE, CAROL);
        String single = conversation(bob, null, null, ALICE);

        ConvSettingsActivity settings = settings(group, true);
        ViewGroup members = settings.findViewById(R.id.members);
        // Three members: Bob, Alice and Carol.
        assertEquals(3, members.getChildCount());
        ((EditText) settings.findViewById(R.id.topic)).setText("Holiday");
        click(settings.findViewById(R.id.button_topic));
        // The new topic appears in the screen's header and in the stored conversation.
        sdk.waitFor(() -> "Holiday".equals(text(settings.findViewById(R.id.content), R.id.conversation_title)));
        assertEquals("Holiday", cm.getConversation(group, false).topic);

        // Leaving is confirmed in a dialog; then the home screen starts, the settings screen
        // finishes and the group is no longer stored.
        click(settings.findViewById(R.id.button_leave));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextActivity(MainActivity.class);
        assertTrue(settings.isFinishing());
        assertNull(cm.getConversation(group, false));

        ConvSettingsActivity other = settings(single, false);
        // A two-person conversation hides the topic section; it can only be deleted.
        assertEquals(View.GONE, other.findViewById(R.id.topic_layout).getVisibility());
        click(other.findViewById(R.id.button_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextActivity(MainActivity.class);
        assertNull(cm.getConversation(single, false));
    }

    @Test
    public void aNewMessageFromAnotherMemberPostsTheNotification() throws Exception {
        String id = conversation(bob, null, "Hello Alice", ALICE);
        say(bob, id, "Are you there?");
        NotificationManager nm = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // The home screen's refresh brings the message.
        Robolectric.buildActivity(MainActivity.class).setup();
        sdk.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(sdk.app.getString(R.string.app_notification_title), shadowOf(n).getContentTitle().toString());
        // Tapping the notification opens the home screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- the host's and the user's part ----

    private String url() {
        return sdk.server.getUrl(messaging);
    }

    /**
     * The owner starts a conversation with the numbers and says the text; Alice's app has it
     * after a refresh (and takes what it found then as read).
     */
    private String conversation(OAuthData owner, String topic, String text, String... numbers)
            throws InterruptedException {
        // Contacts carry only a number, which is enough to name the members.
        ArrayList<Contact> l = new ArrayList<>();
        for (String n : numbers) {
            l.add(new Contact(null, null, null, n));
        }
        // Created with the owner's token, not Alice's, and the optional first text is said as the
        // owner.
        String id = ((Conversation) SdkTestHelper.check(new ConversationConnection(url())
                .createConversation(owner, l, topic)).getObject("conversation")).id;
        if (text != null) {
            say(owner, id, text);
        }
        cm.refreshConversations();
        // Waits until Alice's store has the conversation, so callers can open it at once.
        sdk.waitFor(() -> cm.getConversation(id, false) != null);
        return id;
    }

    private void say(OAuthData who, String conversationId, String body) {
        // A new random id per message, so repeated bodies are still distinct messages; the status
        // is PENDING as for a fresh send.
        send(who, new ChatMessage(UUID.randomUUID().toString(), conversationId, null, null, 0, 0,
                ChatMessage.ChatMessageStatus.PENDING, body));
    }

    private static ChatMessage attachment(String conversationId, String mimeType, String url) {
        // Like say(), but the message carries a data attachment whose url is given twice.
        return new ChatMessage(UUID.randomUUID().toString(), conversationId, null, null, 0, 0,
                ChatMessage.ChatMessageStatus.PENDING,
                MessageAttachment.newDataAttachment(null, mimeType, url, url, 1000), null);
    }

    private void send(OAuthData who, ChatMessage pending) {
        // The send is made with the given user's token; check() is applied to its result.
        SdkTestHelper.check(new MessageConnection(url()).sendMessage(who, pending));
    }

    /**
     * Opens the chat of a stored conversation and waits for the row with the text, then for the
     * refresh that opening starts, so that it does not overlap what the test does next.
     */
    private ChatActivity openChat(String id, String text) throws InterruptedException {
        Intent intent = new Intent(sdk.app, ChatActivity.class).putExtra("conversationid", id);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        sdk.waitFor(() -> row(chat, text) != null);
        // The refresh started by opening is run to its end here.
        sdk.idleAll();
        return chat;
    }

    /**
     * @return the chat row whose body is the text, or null
     */
    private static View row(Activity chat, String body) {
        ListView lv = chat.findViewById(android.R.id.list);
        // Only rows currently laid out are searched, so a message scrolled out of view is not
        // found; the body must match exactly.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = lv.getChildAt(i).findViewById(R.id.body);
            if (tv != null && body.equals(tv.getText().toString())) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * @return the first view with the id in the chat's rows, or null
     */
    private static View child(Activity chat, int id) {
        ListView lv = chat.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Returns the first match in layout order, so the first attachment row wins when there
            // are several.
            View v = lv.getChildAt(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * @return the sending state shown in the row with the text, or 0
     */
    private static int status(Activity chat, String body) {
        View row = row(chat, body);
        ImageView iv = row != null ? (ImageView) row.findViewById(R.id.status) : null;
        // Gives the resource id the icon was created from, so it compares with the R.drawable
        // constants; 0 when the row is missing, the icon is hidden or it has no drawable.
        return iv != null && iv.getVisibility() == View.VISIBLE && iv.getDrawable() != null
                ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Long-presses the view and returns the menu it opens.
     */
    private static org.robolectric.shadows.ShadowAlertDialog longPress(View v) {
        // The long click must be handled, and the main looper is idled so the menu dialog is
        // showing before it is returned.
        assertTrue(v.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private ConvSettingsActivity settings(String id, boolean group) {
        Intent intent = new Intent(sdk.app, ConvSettingsActivity.class).putExtra("conversationid", id)
                .putExtra("isgroup", group);
        return Robolectric.buildActivity(ConvSettingsActivity.class, intent).setup().get();
    }

    private Intent nextActivity(Class<? extends Activity> c) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // Each call takes the next started activity off Robolectric's queue, so an unexpected
        // activity started before the expected one fails the class check; the array lets the
        // lambda keep what it took.
        sdk.waitFor(() -> (next[0] = shadowOf(sdk.app).getNextStartedActivity()) != null);
        assertEquals(c.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void click(View v) {
        // Clicking a disabled view would be a test mistake, so it is asserted first; idling
        // afterwards runs the work the click posted.
        assertTrue(v.isEnabled());
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        TextView tv = parent.findViewById(id);
        // isShown is false if the view or any parent is not visible, so null here means the view
        // is hidden on screen.
        return tv.isShown() ? tv.getText().toString() : null;
    }
}

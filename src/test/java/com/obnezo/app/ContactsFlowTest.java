/*
 * Drives the contact screens end to end under Robolectric, against the messaging server run by
 * SdkTestHelper. setUp fills an address book and signs up a second account through the helper,
 * then signs the app's own user up by reading the verification code off the server; each test
 * builds its screens only after that state has settled. Tests act through views the way a user
 * would, and check outcomes on screen and also on the server, reading as the other account's or
 * the user's OAuth data. A screen started for a result is run by runForResult, and its answer goes
 * back through deliver in the pause, result, resume order the system uses.
 */
package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.stubs.server.MessagingServer;
import com.obnezo.stubs.server.ServerPart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contact screens against the replacement server, with an address book of Bob (who uses the
 * app) and Carol (who doesn't), driven through their views as Alice would.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsFlowTest {

    /**
     * E.164 numbers, used both for address book rows and as the numbers accounts sign up with;
     * only ALICE (the app's user) and BOB get accounts in setUp.
     */
    private static final String ALICE = "+4915111111111";
    private static final String BOB = "+4915122222222";
    private static final String CAROL = "+4915133333333";
    private static final String DAVE = "+4915144444444";

    /**
     * A new helper per test; it owns the app and the servers, and tearDown closes it.
     */
    private SdkTestHelper sdk;
    /**
     * The address book that tests add rows to; a row added with id n is opened by the tests
     * through lookup key "key" followed by n, e.g. id 4 through "key4".
     */
    private SdkTestHelper.RowsProvider book;
    /**
     * Bob's own credentials, so seenByBob reads a conversation as a member other than the app's
     * user.
     */
    private OAuthData bob;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestHelper();
        MessagingServer messaging = sdk.server.getMessagingServer();
        // Both book rows are in place before AppManager is initialised further down.
        book = sdk.registerAddressBook();
        book.addContact(1, "Bob", "0151 22222222", BOB);
        book.addContact(2, "Carol", "0151 33333333", CAROL);
        // Lets the invitation test send through SmsManager without a permission prompt.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.SEND_SMS);
        // Bob signs up before the user, so he already exists on the server when the user's
        // contacts are matched.
        bob = sdk.signUpOther(BOB, "Bob");

        AppManager.getInstance().init(sdk.app);
        UserManager um = AppManager.getUserManager();
        um.signupRequestCode(ALICE, "secret", null);
        // The code is taken from the server rather than from an SMS; verifying before it exists
        // would have nothing to send.
        sdk.waitFor(() -> messaging.getVerificationCode(ALICE) != null);
        um.signupVerifyCode(ALICE, messaging.getVerificationCode(ALICE));
        sdk.waitFor(um::isLoggedIn);
        // Tests build their screens only after login and the SDK's initial data are both done.
        sdk.waitForDataInitialized();
    }

    /** Picks the home screen's menu item and answers the screen it starts. */
    private static Intent startedFrom(MainActivity main, int menuItem) {
        // clickMenuItem answers false when no item handled the id, so a missing menu entry fails
        // here rather than later.
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        // Robolectric records the start in both of its lists
        shadowOf(main).getNextStartedActivityForResult();
        // This is the intent the next buildActivity gets, so the screen sees the extras the home
        // screen really sets.
        return shadowOf(main).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void twoContactsPickedMakeAConversationWhoseChatOpens() throws Exception {
        // Going through the home screen's menu gives SelectContactsActivity the intent of a new
        // conversation, which decides its button text.
        ActivityController<SelectContactsActivity> c = Robolectric.buildActivity(SelectContactsActivity.class,
                startedFrom(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.menu_new_conversation)).setup();
        SelectContactsActivity a = c.get();
        // Two rows: Bob and Carol.
        ListView list = waitForList(a, 2);
        assertEquals(a.getString(R.string.app_button_create), text(a, R.id.button_action));

        // nobody chosen yet
        click(a.findViewById(R.id.button_action));
        // With nobody chosen, the button shows a dialog; dialogMessage also dismisses it so later
        // dialog checks see a new one.
        assertEquals(a.getString(R.string.app_dialog_conversation_non_selected), dialogMessage());
        // Null means no create request was started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        tap(list, "Bob");
        tap(list, "Carol");
        // The counter reflects both taps, e.g. 2 for Bob and Carol.
        assertEquals(a.getString(R.string.app_contacts_selected, 2), text(a, R.id.selector_right));
        click(a.findViewById(R.id.button_action));
        // Runs CreateConversationActivity to its end and gives the new conversation's id.
        String id = runForResult(c, CreateConversationActivity.class);

        assertChatOpened(a, id);
        assertTrue(a.isFinishing());
        // Three members as Bob sees them: the user, Bob and Carol.
        assertEquals(3, seenByBob(id).members.size());
    }

    @Test
    public void aContactsDetailsShowItsNumberAndItsChatIsOneToOne() throws Exception {
        AddressBookActivity contacts = Robolectric.buildActivity(AddressBookActivity.class,
                startedFrom(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.menu_contacts)).setup().get();
        ListView list = contacts.findViewById(R.id.list);
        // The adapter is filled asynchronously, so the test waits for both book rows.
        sdk.waitFor(() -> list.getAdapter().getCount() == 2);
        int bobAt = position(list, "Bob");
        // Clicks Bob's row by its position, whichever order the list sorts into.
        list.performItemClick(list.getAdapter().getView(bobAt, null, list), bobAt, bobAt);
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        // Bob was added with id 1, hence "key1".
        assertEquals("key1", intent.getStringExtra("lookupkey"));

        ActivityController<ContactActivity> c = Robolectric.buildActivity(ContactActivity.class, intent).setup();
        ContactActivity a = c.get();
        // The chat button appears once the lookup shows Bob has an account.
        sdk.waitFor(() -> visible(a, R.id.button_chat));
        assertEquals("Bob", a.getTitle().toString());
        assertFalse(visible(a, R.id.button_invite));
        ViewGroup fields = a.findViewById(R.id.field_layout);
        // One field row, since Bob has one number.
        assertEquals(1, fields.getChildCount());
        assertEquals("0151 22222222", text(fields.getChildAt(0), R.id.value));
        click(fields.getChildAt(0).findViewById(R.id.button));
        // The call uses the E.164 number, not the number as shown in the field.
        assertEquals("tel:" + BOB, shadowOf(a).getNextStartedActivity().getDataString());

        click(a.findViewById(R.id.button_chat));
        String id = runForResult(c, CreateConversationActivity.class);
        assertChatOpened(a, id);
        Conversation conversation = seenByBob(id);
        // Two members and not a group: a one-to-one chat with Bob.
        assertEquals(2, conversation.members.size());
        assertFalse(conversation.isGroup);
    }

    @Test
    public void aContactIsBlockedAndUnblocked() throws Exception {
        // A conversation with Bob makes him a contact of the app.
        ArrayList<Contact> buf = new ArrayList<>(Arrays.asList(new Contact(null, null, null, BOB)));
        // A contact with only a number is enough to create the conversation; the wait then holds
        // until the contact manager knows Bob by that number.
        AppManager.getConversationManager().createConversation(buf, null);
        sdk.waitFor(() -> AppManager.getContactManager().getContactByMsisdn(BOB) != null);
        // Bob's id on the server, which is what the blocked list holds.
        String bobId = sdk.userId(bob);

        // Opened straight from a lookup key, without going through the contacts list.
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class,
                new Intent(sdk.app, ContactActivity.class).putExtra("lookupkey", "key1")).setup().get();
        sdk.waitFor(() -> visible(a, R.id.block_contact));
        click(a.findViewById(R.id.block_contact));
        // The block needs the confirmation dialog's positive answer.
        confirm();
        sdk.waitFor(() -> visible(a, R.id.unblock_contact));
        assertFalse(visible(a, R.id.block_contact));
        // The server's blocked list holds exactly Bob's id.
        assertEquals(Arrays.asList(bobId), blockedOnServer());

        click(a.findViewById(R.id.unblock_contact));
        confirm();
        sdk.waitFor(() -> visible(a, R.id.block_contact));
        assertTrue(blockedOnServer().isEmpty());
    }

    @Test
    public void aContactWithoutAnAccountIsInvitedBySms() throws Exception {
        // A number the server can't be asked about (not one in E.164) has no way but an invitation.
        book.addContact(4, "Dora", "12345", null);
        // The expected text comes from the same resource and the user's display name, so the test
        // follows changes to the wording.
        String sms = sdk.app.getString(R.string.app_invite_sms_content, AppManager.getUserManager().getUser().getDisplayName());
        // The shadow keeps the parameters of the last SMS sent.
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

        ContactActivity a = Robolectric.buildActivity(ContactActivity.class,
                new Intent(sdk.app, ContactActivity.class).putExtra("lookupkey", "key4")).setup().get();
        sdk.waitFor(() -> visible(a, R.id.button_invite));
        // Without an account there is no chat to open, only the invitation.
        assertFalse(visible(a, R.id.button_chat));
        click(a.findViewById(R.id.button_invite));
        confirm();
        // The SMS goes to the number as stored in the book.
        assertEquals("12345", smsManager.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(sms, smsManager.getLastSentTextMessageParams().getText());
        // Cleared so the check on the list below can only pass from a new send.
        smsManager.clearLastSentTextMessageParams();

        // In the list her row offers the invitation; tapping it sends one and doesn't choose her.
        SelectContactsActivity s = Robolectric.buildActivity(SelectContactsActivity.class).setup().get();
        // Three rows: Bob, Carol and Dora.
        ListView list = waitForList(s, 3);
        int at = position(list, "Dora");
        // Dora's own row shows the invitation view.
        assertEquals(View.VISIBLE, list.getAdapter().getView(at, null, list).findViewById(R.id.invite).getVisibility());
        tap(list, "Dora");
        confirm();
        assertEquals("12345", smsManager.getLastSentTextMessageParams().getDestinationAddress());
        // The counter stays at 0: tapping an invitable row sends an SMS instead of choosing it.
        assertEquals(s.getString(R.string.app_contacts_selected, 0), text(s, R.id.selector_right));
    }

    @Test
    public void aContactWhoseDeliveryCanNotBeLookedUpIsStillOfferedTheInvitation() throws Exception {
        book.addContact(5, "Dave", "0151 44444444", DAVE);
        // Every request to the deliveries lookup now fails with a 500, so nothing is known about
        // how Dave is reached.
        sdk.server.addPart(new ServerPart(MessagingServer.ROOT + "/contacts/messagedeliveries") {
            @Override
            protected Reply serve(Request req) {
                throw new Failure(500, "server_error", "down");
            }
        });

        ContactActivity a = Robolectric.buildActivity(ContactActivity.class,
                new Intent(sdk.app, ContactActivity.class).putExtra("lookupkey", "key5")).setup().get();
        // The failure is reported in a dialog, which appears asynchronously.
        sdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.app_dialog_contact_delivery_unknown), dialogMessage());
        // After a failed lookup the screen still offers the invitation and keeps the chat hidden.
        assertTrue(visible(a, R.id.button_invite));
        assertFalse(visible(a, R.id.button_chat));
    }

    @Test
    public void contactsAreAddedToAnExistingConversation() throws Exception {
        ConversationManager cm = AppManager.getConversationManager();
        cm.createConversation(new ArrayList<>(Arrays.asList(new Contact(null, "Bob", null, BOB),
                new Contact(null, "Carol", null, CAROL))), "Trip");
        // Waits for the created conversation, then takes its id from the only one listed.
        sdk.waitFor(() -> !cm.getConversations(false).isEmpty());
        String id = cm.getConversations(false).get(0).id;
        // Dave joins the address book later: how he is reached is asked for when he is tapped.
        book.addContact(5, "Dave", "0151 44444444", DAVE);

        ConvSettingsActivity settings = Robolectric.buildActivity(ConvSettingsActivity.class,
                new Intent(sdk.app, ConvSettingsActivity.class).putExtra("conversationid", id).putExtra("isgroup", true)).setup().get();
        click(settings.findViewById(R.id.button_add_contacts));
        // Discards the for-result record of the start, as in startedFrom, and builds the screen
        // from the plain one.
        shadowOf(settings).getNextStartedActivityForResult();
        ActivityController<SelectContactsActivity> c = Robolectric.buildActivity(SelectContactsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        SelectContactsActivity a = c.get();
        // Three rows: Bob, Carol and Dave.
        ListView list = waitForList(a, 3);
        // Opened from a conversation, the action button reads as adding rather than creating.
        assertEquals(a.getString(R.string.app_button_add), text(a, R.id.button_action));
        tap(list, "Dave");
        // Dave's delivery is looked up on the tap, so the counter reaches 1 only after that
        // answer.
        sdk.waitFor(() -> a.getString(R.string.app_contacts_selected, 1).equals(text(a, R.id.selector_right)));
        click(a.findViewById(R.id.button_action));
        // AddContactsActivity answers with the same conversation id it was given.
        assertEquals(id, runForResult(c, AddContactsActivity.class));

        // no chat opens: the request was the only screen started
        assertEquals(AddContactsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
        // Four members: the user, Bob, Carol and Dave.
        assertEquals(4, seenByBob(id).members.size());
    }

    @Test
    public void theSearchNarrowsTheListAndUnknownTextBecomesANewContact() throws Exception {
        ActivityController<SelectContactsActivity> c = Robolectric.buildActivity(SelectContactsActivity.class).setup();
        SelectContactsActivity a = c.get();
        ListView list = waitForList(a, 2);
        // The filter matches part of a name regardless of case ("car" finds Carol) and part of a
        // displayed number ("151 22" finds Bob); empty text shows every row again.
        search(a, list, "car", "Carol");
        search(a, list, "151 22", "Bob");
        search(a, list, "", "Bob", "Carol");
        // While the text is empty the add row stays hidden.
        assertFalse(visible(a, R.id.add_this_contact));

        String number = "+4915155555555";
        // A number matching no row empties the list and offers to add it.
        search(a, list, number);
        assertTrue(visible(a, R.id.add_this_contact));
        click(a.findViewById(R.id.add_this_contact));
        // The add row asks the contacts app to insert a contact with the typed number filled in.
        ShadowActivity.IntentForResult insert = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.intent.getAction());
        assertEquals(number, insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The contacts app saves it and answers its uri.
        book.addContact(6, "Erik", number, number);
        // The lookup uri carries key6, the key of the row added just above.
        deliver(c, insert.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/key6/6")));
        // The filter still holds the number, so only the new row matches it.
        sdk.waitFor(() -> names(list).equals(Arrays.asList("Erik")));
        // No dialog: the returned uri was resolved to a contact.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- the host's and the user's part ----

    /**
     * Runs the screen the activity started for a result and hands the result back.
     *
     * @return the conversation id of the result
     */
    private String runForResult(ActivityController<? extends Activity> c, Class<? extends Activity> type) throws Exception {
        // The activity must have started a screen for a result; its intent is used to build that
        // screen and, later, to hand back its answer.
        ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The requested screen runs with the very intent it was started with.
        Activity request = Robolectric.buildActivity(type, started.intent).setup().get();
        // The request finishes on its own once its server work is done.
        sdk.waitFor(request::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        Intent data = shadowOf(request).getResultIntent();
        // The result goes back to the caller as RESULT_OK with the request's own data.
        deliver(c, started.intent, Activity.RESULT_OK, data);
        // Both request types tested here put the conversation id under "conversationid".
        return data.getStringExtra("conversationid");
    }

    /**
     * As the system does: the activity is paused while the other screen shows, gets its result,
     * and is resumed.
     */
    private void deliver(ActivityController<? extends Activity> c, Intent request, int resultCode, Intent data) {
        // The caller is paused while the other screen is on top, as the system does; code that
        // runs on resume after a result relies on this order.
        c.pause();
        shadowOf(c.get()).receiveResult(request, resultCode, data);
        c.resume();
        // Runs what the result and the resume posted to the main thread before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertChatOpened(Activity a, String id) {
        // The next plain start must be ChatActivity, opened on the conversation id given.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getStringExtra("conversationid"));
    }

    private Conversation seenByBob(String id) {
        ConversationConnection cc = new ConversationConnection(sdk.server.getUrl(sdk.server.getMessagingServer()));
        // Read with Bob's credentials, so the check is of what another member sees on the server,
        // not of the app's local copy.
        return (Conversation) SdkTestHelper.check(cc.getConversation(bob, id)).getObject("conversation");
    }

    private List<?> blockedOnServer() {
        ContactConnection cc = new ContactConnection(sdk.server.getUrl(sdk.server.getMessagingServer()));
        // Read with the user's own credentials; the answer is a list of server ids under
        // "contactids".
        return (List<?>) SdkTestHelper.check(cc.getBlockedContacts(AppManager.getUserManager().getOauthData())).getObject("contactids");
    }

    private ListView waitForList(Activity a, int size) throws InterruptedException {
        // The list is the one with android.R.id.list; its adapter is set asynchronously, so it may
        // still be null at first.
        ListView list = a.findViewById(android.R.id.list);
        sdk.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == size);
        return list;
    }

    private void search(Activity a, ListView list, String text, String... names) throws InterruptedException {
        ((EditText) a.findViewById(R.id.filter_contacts)).setText(text);
        // Waits for exactly these names in this order; with no names given, that is an empty list.
        sdk.waitFor(() -> names(list).equals(Arrays.asList(names)));
    }

    private static List<String> names(ListView list) {
        List<String> l = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows are either ContactsItem or AddressBookContact; names come out in adapter order,
            // so an index here is a list position.
            l.add(item instanceof ContactsItem ? ((ContactsItem) item).contact.getDisplayName()
                    : ((AddressBookContact) item).getDisplayName());
        }
        return l;
    }

    private static int position(ListView list, String name) {
        int at = names(list).indexOf(name);
        // A missing name fails with that name as its message.
        assertTrue(name, at >= 0);
        return at;
    }

    private static void tap(ListView list, String name) {
        int at = position(list, name);
        // Passes the adapter's own item id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        // Idles the main looper so what the tap posted, such as a dialog, has happened before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        // performClick is false when no click listener is set, so an unwired view fails the test.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing; it is dismissed after its message is read so it
        // doesn't get in the way of the next one.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Goes through click, so the positive button must have a listener and the looper is idled
        // afterwards.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static boolean visible(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both answer false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

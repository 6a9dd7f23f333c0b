/*
 * Exercises each source of SendAttachmentActivity (camera picture and video, document picker,
 * YouTube search and nearby places) against the servers run by SdkTestHelper; the YouTube and
 * places server URLs are written into the app's metadata before AppManager starts. setUp signs BOB
 * up as another account, signs the user up, then creates a conversation with BOB and waits for the
 * Recorder listener to report its id. Each test starts the activity with that id and a type,
 * answers any outside app through receiveResult, and calls sentAttachment, which waits for a
 * PENDING attachment message for the conversation and for the activity to finish. Camera tests
 * find the output file in the media provider shared with MediaHandlerActivityTest.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.obnezo.app.places.Place;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.ShadowHandlerResultReceiver;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.stubs.server.Png;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each way of SendAttachmentActivity to send an attachment, against the replacement servers: the
 * user is logged in and has a conversation; the camera and gallery apps are played by the test.
 * An attachment is sent when its message is stored PENDING for the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHandlerResultReceiver.class)
public class SendAttachmentActivityTest {

    private static final String ALICE = "+4915111111111";
    private static final String BOB = "+4915122222222";

    private SdkTestHelper sdk;
    private MediaHandlerActivityTest.FakeMediaProvider mediaStore;
    /**
     * Added as a ConversationManager listener in setUp and removed in tearDown before the helper
     * closes.
     */
    private final Recorder recorder = new Recorder();
    /**
     * The conversation created in setUp; every start uses it.
     */
    private String conversationId;

    /** What ConversationManager hands its listeners. */
    private static class Recorder implements ConversationListener {
        /**
         * Result bundles keyed by request id, so a test waits for one request's answer in
         * particular.
         */
        final HashMap<Integer, Bundle> finished = new HashMap<>();
        /**
         * Every message stored, in arrival order and never cleared, so pendingAttachment sees the
         * whole test's history.
         */
        final List<ChatMessage> messages = new ArrayList<>();

        @Override
        public void onConversationRequestFinished(AppRequest request, Bundle values) {
            finished.put(request.id, values);
        }

        @Override
        public void onConversationRequestFailed(AppRequest request, RequestError error) {
        }

        @Override
        public void onConversationStored(Conversation conversation) {
        }

        @Override
        public void onConversationDeleted(String conversationId) {
        }

        @Override
        public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
            this.messages.addAll(messages);
        }

        @Override
        public void onMessagesDeleted(List<String> messageIds) {
        }

        @Override
        public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
        }

        @Override
        public void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus newState) {
        }
    }

    /** A document provider's image, as the system's picker hands it out. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * The authority the gallery tests register this provider under and build their picked uris
         * from.
         */
        static final String AUTHORITY = "com.obnezo.test.gallery";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is an image/png, whatever its path.
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes a new 40 by 30 solid PNG into gallery.png in the cache folder
                // and hands it out read-only.
                File f = new File(getContext().getCacheDir(), "gallery.png");
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(Png.solid(40, 30, 0x2E7D32));
                }
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Any failure while writing is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations aren't used by these tests and answer null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestHelper();
        // Set before AppManager is initialised, so the app's YouTube and places requests go to the
        // test servers.
        sdk.setMetaData("youtube_server_url", sdk.server.getUrl(sdk.server.getYoutubeServer()));
        sdk.setMetaData("places_server_url", sdk.server.getUrl(sdk.server.getPlacesServer()));
        mediaStore = Robolectric.setupContentProvider(MediaHandlerActivityTest.FakeMediaProvider.class, "media");

        AppManager.getInstance().init(sdk.app);
        sdk.signUpOther(BOB, "Bob");
        UserManager um = AppManager.getUserManager();
        um.signupRequestCode(ALICE, "secret", null);
        sdk.waitFor(() -> sdk.server.getMessagingServer().getVerificationCode(ALICE) != null);
        um.signupVerifyCode(ALICE, sdk.server.getMessagingServer().getVerificationCode(ALICE));
        sdk.waitFor(um::isLoggedIn);
        sdk.waitForDataInitialized();

        ConversationManager cm = AppManager.getConversationManager();
        // Registered before the conversation is created so its finish callback reaches the
        // recorder.
        cm.addListener(recorder);
        ArrayList<Contact> bob = new ArrayList<>();
        bob.add(new Contact(null, null, null, BOB));
        AppRequest req = cm.createConversation(bob, null);
        sdk.waitFor(() -> recorder.finished.containsKey(req.id));
        // The id comes from the finished bundle of this very request.
        conversationId = recorder.finished.get(req.id).getString(AppRequest.RESULT_CONVERSATION_ID);
        assertNotNull(conversationId);
    }

    @After
    public void tearDown() {
        // Removed first, so no callback reaches the recorder while the helper closes.
        AppManager.getConversationManager().removeListener(recorder);
        sdk.close();
    }

    private SendAttachmentActivity start(int type) {
        Intent intent = new Intent(sdk.app, SendAttachmentActivity.class)
                .putExtra("conversationid", conversationId).putExtra("type", type);
        return Robolectric.buildActivity(SendAttachmentActivity.class, intent).setup().get();
    }

    /** An app that answers the action, as a camera app would. */
    private void installAppFor(String action) {
        // Registers a resolver entry for the bare action, so a query for an app that handles it
        // finds one; the package and class names are arbitrary.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        shadowOf(sdk.app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /**
     * Waits until the activity sent an attachment and closed.
     *
     * @return the PENDING attachment message stored for the conversation
     */
    private ChatMessage sentAttachment(final Activity activity) throws InterruptedException {
        // Both must hold: the message stored and the screen closing.
        sdk.waitFor(() -> pendingAttachment() != null && activity.isFinishing());
        return pendingAttachment();
    }

    private ChatMessage pendingAttachment() {
        // Returns the first message in arrival order that is PENDING, has an attachment and
        // belongs to this conversation.
        for (ChatMessage m : recorder.messages) {
            if (conversationId.equals(m.conversationId) && m.attachment != null
                    && m.status == ChatMessage.ChatMessageStatus.PENDING) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void aPictureFromTheCameraIsSent() throws Exception {
        installAppFor(MediaStore.ACTION_IMAGE_CAPTURE);
        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_DEVICE_PICTURE);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes into the file the app named (handed to the media store first).
        File picture = mediaStore.scanned.get(0);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The content is PNG-encoded, yet the message below is expected to say image/jpeg.
            out.write(Png.solid(64, 48, 0xC62828));
        }
        // The camera answers without data; the activity uses the file it named.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ChatMessage m = sentAttachment(activity);
        assertEquals(MessageAttachment.AttachmentType.DATA, m.attachment.type);
        assertEquals("image/jpeg", m.attachment.mimeType);
        assertEquals(Uri.fromFile(picture).toString(), m.attachment.url);
        assertTrue("kept for the gallery", picture.isFile());
    }

    @Test
    public void aCameraReturningNothingSendsNothing() throws Exception {
        installAppFor(MediaStore.ACTION_IMAGE_CAPTURE);
        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_DEVICE_PICTURE);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        File picture = mediaStore.scanned.get(0);
        // The file exists before the camera answers: it is created when the camera is started.
        assertTrue(picture.exists());

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // Lets all pending work run, so the absence checks below are not just early.
        sdk.idleAll();

        assertTrue(activity.isFinishing());
        assertFalse("the empty file is removed", picture.exists());
        assertNull(pendingAttachment());
        // No message of the conversation, sent or not, carries an attachment.
        for (ChatMessage m : AppManager.getConversationManager().getMessages(conversationId)) {
            assertNull(m.attachment);
        }
    }

    @Test
    public void aVideoFromTheCameraIsSent() throws Exception {
        installAppFor(MediaStore.ACTION_VIDEO_CAPTURE);
        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_DEVICE_VIDEO);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The recorder keeps its own file and hands it back as the result's data.
        File recorded = new File(sdk.app.getCacheDir(), "recorded.mp4");
        // A short non-empty file kept by the recorder itself, outside anything the activity named.
        java.nio.file.Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Unlike the picture camera, the video is found only through the result's data uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));

        ChatMessage m = sentAttachment(activity);
        assertEquals(MessageAttachment.AttachmentType.DATA, m.attachment.type);
        assertEquals("video/mp4", m.attachment.mimeType);
        // The upload is asynchronous, so the test waits until the server holds the video.
        sdk.waitFor(() -> videoOnServer() != null);
        assertEquals(MessageAttachment.AttachmentType.DATA, videoOnServer().attachment.type);
    }

    @Test
    public void aVideoCameraReturningNoDataShowsTheCopyError() throws Exception {
        installAppFor(MediaStore.ACTION_VIDEO_CAPTURE);
        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_DEVICE_VIDEO);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK without data leaves no video to copy.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        sdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The error dialog names the failed copy, and no attachment message is stored.
        assertEquals(activity.getString(R.string.app_dialog_err_attachment_video_copy),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(pendingAttachment());
    }

    /** The conversation's video message as the server has it, or null. */
    private ChatMessage videoOnServer() {
        // Reads the conversation from the server with the user's credentials and returns the first
        // message carrying video/mp4.
        ResponseData resp = new MessageConnection(sdk.server.getUrl(sdk.server.getMessagingServer()))
                .getMessages(AppManager.getUserManager().getOauthData(), conversationId, true, -1, -1, 10);
        for (Object o : (List<?>) SdkTestHelper.check(resp).getObject("messages")) {
            ChatMessage m = (ChatMessage) o;
            if (m.attachment != null && "video/mp4".equals(m.attachment.mimeType)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void anImageFromTheGalleryIsSent() throws Exception {
        // Registered only for the gallery tests, under its own authority.
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_DEVICE_GALLERY);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The picture is chosen through the document picker, limited to images.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        Uri picked = Uri.parse("content://" + GalleryProvider.AUTHORITY + "/images/7");
        // The flags a picker sets when handing out a document: read access, persistable.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

        ChatMessage m = sentAttachment(activity);
        assertEquals(MessageAttachment.AttachmentType.DATA, m.attachment.type);
        assertEquals("image/png", m.attachment.mimeType);
        // The attachment keeps the content uri as it was picked.
        assertEquals(picked.toString(), m.attachment.url);
    }

    @Test
    public void aSendGoingOnWhenTheScreenIsPausedOrTurnedEndsTheScreen() throws Exception {
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
        Intent picked = new Intent().setData(Uri.parse("content://" + GalleryProvider.AUTHORITY + "/images/7"));
        Intent intent = new Intent(sdk.app, SendAttachmentActivity.class)
                .putExtra("conversationid", conversationId).putExtra("type", SendAttachmentActivity.TYPE_DEVICE_GALLERY);

        // the screen goes off while the send goes on, and on again after it ended
        ActivityController<SendAttachmentActivity> c = Robolectric.buildActivity(SendAttachmentActivity.class, intent).setup();
        // Answers the gallery request at once, which starts the send.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        c.pause();
        // Counts the finished requests so far; the next one to finish is the send.
        int finished = recorder.finished.size();
        sdk.waitFor(() -> recorder.finished.size() > finished);
        // Resuming after the send ended finishes the screen.
        c.resume();
        assertTrue(c.get().isFinishing());

        // the screen is turned while the send goes on: the gallery is not asked again
        c = Robolectric.buildActivity(SendAttachmentActivity.class, intent).setup();
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        // Recreating mid-send rebuilds the activity from its saved state.
        c.recreate();
        SendAttachmentActivity turned = c.get();
        // After the turn no new gallery request is started, and the send still ends the screen.
        assertNull(shadowOf(turned).getNextStartedActivityForResult());
        sdk.waitFor(turned::isFinishing);
    }

    @Test
    public void aYoutubeVideoFoundBySearchIsSent() throws Exception {
        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_YOUTUBE_VIDEO);
        // The action bar takes its title from the YouTube type.
        assertEquals(activity.getString(R.string.app_title_youtube_videos), activity.getSupportActionBar().getTitle());
        final ListView list = (ListView) activity.findViewById(R.id.youtube_list);
        // Before any search the list already holds more than one entry.
        sdk.waitFor(() -> list.getAdapter().getCount() > 1);

        // "guide" is also in a music title, which a video search leaves out.
        ((EditText) activity.findViewById(R.id.youtube_query)).setText("guide");
        activity.findViewById(R.id.button_search).performClick();
        // The search narrows the list to exactly one entry.
        sdk.waitFor(() -> list.getAdapter().getCount() == 1);
        YoutubeEntry entry = (YoutubeEntry) list.getAdapter().getItem(0);
        assertEquals("Beginner's Guide to Watercolour Skies", entry.title);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ChatMessage m = sentAttachment(activity);
        assertEquals(MessageAttachment.AttachmentType.REFERENCE, m.attachment.type);
        assertEquals(MessageAttachment.ReferenceSource.YOUTUBE, m.attachment.reference);
        // The attachment url is the YouTube server's URL followed by /watch?v= and the chosen
        // entry's video id.
        assertEquals(sdk.server.getUrl(sdk.server.getYoutubeServer()) + "/watch?v=a8MgU1fLt5X", m.attachment.url);
        // The thumbnail is the entry's high-quality one.
        assertEquals(entry.hQThumbnailUrl, m.attachment.thumbnailUrl);
    }

    @Test
    public void aPlaceNearTheUserIsSent() throws Exception {
        // Both location permissions are granted, so the activity can read the location without
        // asking.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((android.location.LocationManager)
                sdk.app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled and has a last known fix, stamped with the current time.
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5170);
        here.setLongitude(13.3790);
        here.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);

        SendAttachmentActivity activity = start(SendAttachmentActivity.TYPE_PLACE);
        final ListView list = (ListView) activity.findViewById(R.id.places_list);
        // Places arrive asynchronously; the test waits for the first one.
        sdk.waitFor(() -> list.getAdapter().getCount() > 0);
        // Nearest first, and only places nearby.
        Place nearest = (Place) list.getAdapter().getItem(0);
        assertEquals("Brandenburger Tor", nearest.name);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every listed place is in Berlin, near the given fix.
            assertTrue(((Place) list.getAdapter().getItem(i)).address.endsWith("Berlin"));
        }

        // Picking the nearest place sends it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ChatMessage m = sentAttachment(activity);
        assertEquals(MessageAttachment.AttachmentType.PLACE, m.attachment.type);
        // The attachment is a PLACE carrying the chosen place's id.
        assertEquals("berlin-brandenburger-tor", m.attachment.placeId);
    }
}

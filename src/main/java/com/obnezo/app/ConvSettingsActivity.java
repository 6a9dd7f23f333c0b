/*
 * Ties the settings screen to the SDK's ConversationManager. Each change starts an AppRequest,
 * which is kept in one field while the screen is busy; the listener callbacks compare each result
 * with that field before clearing it and the busy state. The listener is only registered between
 * onResume and onPause, and onResume loads the conversation again each time. Stored-conversation
 * events redraw the screen through show. Deletion events, a conversation missing on resume, and
 * finished leave or delete requests all lead to goHome, which acts at most once.
 */
package com.obnezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.permissions.PermissionManager;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a conversation: its avatar (taken with the camera or picked from the gallery
 * through MediaHandlerActivity), its topic (groups only), its members, and leaving or deleting it.
 * Extras: "conversationid", "title", "isgroup". Leaving or deleting goes back to the home screen.
 */
public class ConvSettingsActivity extends AppCompatActivity implements ConversationListener, ListDialogListener {
    private static final String TAG = "app_ConvSettingsActivity";

    /**
     * List actions and request codes of the avatar choices.
     */
    private static final int DIALOG_TAKE_PICTURE = 0;
    /**
     * The same value is the list item action and the activity request code; the camera one is also
     * the permission request code. onListDialogClicked, onActivityResult and
     * onRequestPermissionsResult all branch on these values.
     */
    private static final int DIALOG_FROM_GALLERY = 1;

    /**
     * Read from the extras or the saved state. If it is empty, onCreate finishes, so the methods
     * below work with a non-empty id.
     */
    private String conversationId;
    /**
     * Starts from the extra so the topic row is right before the conversation loads; show then
     * overwrites it with the stored conversation's value.
     */
    private boolean isGroup;
    /**
     * The logged-in user's id, read again on each resume. It is null if the user manager returns
     * no user; then no member row is marked as you.
     */
    private String userId;
    /**
     * Last conversation shown. It is null until the first show, which is how show knows to fill
     * the topic field only once.
     */
    private Conversation conversation;

    /**
     * The one request this screen waits for. Callbacks for any other request are ignored, and this
     * field is cleared when its result or failure arrives.
     */
    private AppRequest request;
    /**
     * Set by goHome, so a second trigger does not start MainActivity again. An example is a
     * deletion event arriving after the delete request finished.
     */
    private boolean closing;
    private boolean paused = true;

    /**
     * Set straight from the picked picture before the upload, and again from the conversation's
     * avatar URL on each show.
     */
    private TopAvatarHandler avatarHandler;
    /**
     * Its trimmed text is what handleChangeTopic sends; the field is only visible for groups.
     */
    private EditText topic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is set up before the login check and before any manager is used below.
        AppManager.getInstance().init(getApplicationContext());
        if (MainActivity.checkLoggedOut(this)) {
            return;
        }

        // Saved state takes priority over the intent. onSaveInstanceState writes the same three
        // keys, and its title is the one show last set.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String title = null;
        if (extras != null) {
            this.conversationId = extras.getString("conversationid");
            this.isGroup = extras.getBoolean("isgroup");
            title = extras.getString("title");
        }
        if (TextUtils.isEmpty(this.conversationId)) {
            finish();
            return;
        }

        setContentView(R.layout.convsettings_activity);
        // The title from the extras shows at once; show replaces it with the stored conversation's
        // title on resume.
        showTitle(title);
        this.avatarHandler = new TopAvatarHandler(findViewById(R.id.content));
        this.topic = findViewById(R.id.topic);
        findViewById(R.id.topic_layout).setVisibility(this.isGroup ? View.VISIBLE : View.GONE);

        findViewById(R.id.top_avatar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeAvatar();
            }
        });
        findViewById(R.id.button_topic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeTopic();
            }
        });
        findViewById(R.id.button_add_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not started for a result; the member list is redrawn from the conversation that
                // onResume loads again on return.
                Intent intent = new Intent(ConvSettingsActivity.this, SelectContactsActivity.class);
                intent.putExtra("conversationid", conversationId);
                startActivity(intent);
            }
        });
        findViewById(R.id.button_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag tells confirm to leave (true) or to delete (false).
                confirm(R.string.app_dialog_conversation_leave, true);
            }
        });
        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(R.string.app_dialog_conversation_delete, false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("conversationid", this.conversationId);
        outState.putBoolean("isgroup", this.isGroup);
        // getTitle holds the latest shown title, so a re-created screen starts with it instead of
        // the intent's.
        outState.putString("title", getTitle() != null ? getTitle().toString() : null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips a screen that is finishing or whose user checkLoggedOut reports as logged out; no
        // listener is added then.
        if (isFinishing() || MainActivity.checkLoggedOut(this)) {
            return;
        }
        this.paused = false;
        // Added on each resume and removed on each pause. Events that arrive while paused are
        // missed, and the reload below makes up for them.
        AppManager.getConversationManager().addListener(this);

        User user = AppManager.getUserManager().getUser();
        this.userId = user != null ? user.id : null;
        // Loaded on every resume, so a topic, avatar or member change made elsewhere shows after
        // returning.
        Conversation c = AppManager.getConversationManager().getConversation(this.conversationId, true);
        if (c == null) {
            // Gone meanwhile (left or deleted elsewhere).
            goHome();
            return;
        }
        show(c);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        ConversationManager cm = AppManager.getConversationManager();
        if (cm != null) {
            cm.removeListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results with data for the two avatar request codes are used; a cancelled camera
        // or gallery leaves the avatar as it was.
        if (resultCode != Activity.RESULT_OK || data == null
                || (requestCode != DIALOG_TAKE_PICTURE && requestCode != DIALOG_FROM_GALLERY)) {
            return;
        }
        // MediaHandlerActivity answers in the extras mimetype and uri; both must be present, and
        // the type goes along with the upload.
        String mimeType = data.getStringExtra("mimetype");
        Uri uri = data.getParcelableExtra("uri");
        if (mimeType != null && uri != null) {
            // The picture shows before the upload ends. If the upload fails, only the error dialog
            // appears, and the next show sets the avatar from the conversation's URL again.
            this.avatarHandler.setAvatar(this, uri);
            startRequest(AppManager.getConversationManager()
                    .updateConversationAvatar(this.conversationId, uri, mimeType));
        }
    }

    @Override
    public void onListDialogClicked(String title, String tag, ListDialogItem item) {
        // item.action is the constant given to ListDialogItem in handleChangeAvatar.
        switch (item.action) {
            case DIALOG_TAKE_PICTURE:
                // The camera path needs storage write permission. The same constant is the
                // permission request code that onRequestPermissionsResult checks.
                switch (PermissionManager.validate(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, DIALOG_TAKE_PICTURE)) {
                    case PermissionManager.PERMISSION_GRANTED:
                        launchMediaHandler(MediaHandlerActivity.TYPE_CAMERA, DIALOG_TAKE_PICTURE);
                        break;
                    case PermissionManager.PERMISSION_REQUESTED:
                        // Goes on in onRequestPermissionsResult.
                        break;
                    // Any answer other than granted or requested counts as refused.
                    default:
                        Toast.makeText(this, R.string.app_camera_error, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case DIALOG_FROM_GALLERY:
                launchMediaHandler(MediaHandlerActivity.TYPE_GALLERY, DIALOG_FROM_GALLERY);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the camera asks for a permission, so only its code is handled.
        if (requestCode == DIALOG_TAKE_PICTURE) {
            if (PermissionManager.isGranted(results)) {
                launchMediaHandler(MediaHandlerActivity.TYPE_CAMERA, DIALOG_TAKE_PICTURE);
            } else {
                Toast.makeText(this, R.string.app_camera_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values) {
        if (request.equals(this.request)) {
            this.request = null;
            setBusy(false);
            // Leaving or deleting ends by going home, and a topic change gets a toast. An avatar
            // update just ends the busy state.
            if (request.requestType == AppRequest.REQ_LEAVE_CONVERSATION
                    || request.requestType == AppRequest.REQ_DELETE_CONVERSATION) {
                goHome();
            } else if (request.requestType == AppRequest.REQ_UPDATE_CONVERSATION_TOPIC) {
                Toast.makeText(this, R.string.app_toast_topic_changed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
        if (request.equals(this.request)) {
            this.request = null;
            setBusy(false);
            // The error dialog is skipped when checkLoggedOut reports the user as logged out.
            if (!MainActivity.checkLoggedOut(this)) {
                showError();
            }
        }
    }

    @Override
    public void onConversationStored(Conversation conversation) {
        // Only this conversation is redrawn; stores of other conversations are ignored.
        if (conversation.id.equals(this.conversationId)) {
            show(conversation);
        }
    }

    @Override
    public void onConversationDeleted(String conversationId) {
        if (conversationId.equals(this.conversationId)) {
            goHome();
        }
    }

    /**
     * Message events do not change this screen, so these callbacks do nothing.
     */
    @Override
    public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
    }

    @Override
    public void onMessagesDeleted(List<String> messageIds) {
    }

    @Override
    public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
    }

    @Override
    public void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {
    }

    private void show(Conversation c) {
        // Worked out before the field is overwritten; it decides whether the topic field gets
        // filled.
        boolean first = this.conversation == null;
        this.conversation = c;
        // The stored value overrides the extra, so the topic row follows the conversation even if
        // the extra said otherwise.
        this.isGroup = c.isGroup;
        findViewById(R.id.topic_layout).setVisibility(c.isGroup ? View.VISIBLE : View.GONE);

        String title = c.getTitle(this.userId);
        // An empty title falls back to a fixed string. For example, a group with no title shows
        // app_conversations_groupname_empty, and a one-to-one conversation shows
        // app_conversations_title_empty.
        showTitle(title.length() > 0 ? title : getString(c.isGroup
                ? R.string.app_conversations_groupname_empty
                : R.string.app_conversations_title_empty));
        // What the user is typing is kept; the stored topic is filled in once.
        if (first && c.topic != null) {
            this.topic.setText(c.topic);
        }

        String avatarUrl = c.getAvatarUrl(this.userId);
        // An empty URL is passed as null rather than parsed into an empty Uri.
        this.avatarHandler.setAvatar(this, TextUtils.isEmpty(avatarUrl) ? null : Uri.parse(avatarUrl));
        showMembers(c);
    }

    private void showTitle(String title) {
        // An empty title leaves the current one in place; show avoids that by always passing a
        // fallback.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
            ((TextView) findViewById(R.id.conversation_title)).setText(title);
        }
    }

    private void showMembers(Conversation c) {
        ViewGroup members = findViewById(R.id.members);
        // Rows are rebuilt from scratch on every show, so a member who left disappears without any
        // row bookkeeping.
        members.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        Resources res = getResources();
        for (Contact contact : c.contacts) {
            View row = inflater.inflate(R.layout.convsettings_member, members, false);
            String name = contact.getDisplayName();
            // Your own row wraps the name in app_convsettings_you, even when that name is empty.
            // Other members with an empty name get app_name_empty instead.
            if (this.userId != null && this.userId.equals(contact.userId)) {
                name = res.getString(R.string.app_convsettings_you, name);
            } else if (name.length() == 0) {
                name = res.getString(R.string.app_name_empty);
            }
            ((TextView) row.findViewById(R.id.name)).setText(name);
            TextView number = row.findViewById(R.id.number);
            number.setText(contact.mobileNumber);
            // The number line is hidden when the contact has no number.
            number.setVisibility(TextUtils.isEmpty(contact.mobileNumber) ? View.GONE : View.VISIBLE);
            members.addView(row);
        }
    }

    private void handleChangeAvatar() {
        Resources res = getResources();
        ArrayList<ListDialogItem> items = new ArrayList<>();
        // The item actions are the same constants used later as request codes.
        items.add(new ListDialogItem(DIALOG_TAKE_PICTURE, res.getString(R.string.app_dialog_item_take_picture)));
        items.add(new ListDialogItem(DIALOG_FROM_GALLERY, res.getString(R.string.app_dialog_item_from_gallery)));
        ListDialogFragment f = ListDialogFragment.newInstance(res.getString(R.string.app_title_conversation_avatar), null, items);
        // The choice comes back through onListDialogClicked, which this activity implements.
        f.show(getSupportFragmentManager(), "dialog");
    }

    private void launchMediaHandler(int type, int requestCode) {
        Intent intent = new Intent(this, MediaHandlerActivity.class);
        // type tells MediaHandlerActivity to use the camera or the gallery; requestCode comes back
        // in onActivityResult.
        intent.putExtra("type", type);
        startActivityForResult(intent, requestCode);
    }

    private void handleChangeTopic() {
        // Trimmed, so a topic of only spaces counts as empty and is refused with a toast.
        String t = this.topic.getText().toString().trim();
        if (t.length() == 0) {
            Toast.makeText(this, R.string.app_toast_topic_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        startRequest(AppManager.getConversationManager().updateConversationTopic(this.conversationId, t));
    }

    /**
     * Asks before leaving or deleting.
     */
    private void confirm(int message, final boolean leave) {
        // Nothing is sent until the user taps yes; no just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConversationManager cm = AppManager.getConversationManager();
                // leave picks leaveConversation, otherwise deleteConversation; both go through
                // startRequest like the other changes.
                startRequest(leave ? cm.leaveConversation(conversationId) : cm.deleteConversation(conversationId));
            }
        });
        builder.setNegativeButton(R.string.app_button_no, null);
        builder.show();
    }

    private void startRequest(AppRequest request) {
        // Replaces any earlier request. setBusy then disables the buttons that start requests, so
        // the user cannot start a second one.
        this.request = request;
        setBusy(true);
    }

    /**
     * One job at a time: the buttons wait while one runs.
     */
    private void setBusy(boolean busy) {
        findViewById(R.id.progressbar).setVisibility(busy ? View.VISIBLE : View.GONE);
        // button_add_contacts is not in this list, because it starts no request here.
        int[] ids = {R.id.button_topic, R.id.button_leave, R.id.button_delete, R.id.top_avatar_layout};
        for (int id : ids) {
            findViewById(id).setEnabled(!busy);
        }
    }

    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.app_dialog_conversation_failed);
        builder.setNeutralButton(R.string.app_button_close, null);
        builder.show();
    }

    /**
     * The conversation is gone: back to the home screen, closing its chat too.
     */
    private void goHome() {
        // Guard for the closing flag, so only the first call starts MainActivity.
        if (this.closing) {
            return;
        }
        this.closing = true;
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities above MainActivity in the task. SINGLE_TOP delivers
        // the intent to the running MainActivity instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}

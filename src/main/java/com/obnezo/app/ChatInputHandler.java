/*
 * Wires the chat fragment's text field, send button and attach button; the fragment's view must
 * already exist when the handler is built. The send button is enabled only while the trimmed text
 * is non-empty, and this is rechecked after every edit and on resume. Sending works from the
 * button or the keyboard's send action: it posts the text to the parent's conversation and clears
 * the field. Attach shows a dialog whose picked index selects the type passed to
 * SendAttachmentActivity. The fragment must call destroy when its view goes; destroy removes the
 * listeners and drops every view and reference.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnezo.sdk.app.AppManager;

/**
 * The input bar of the chat (in chat_fragment): the text field (R.id.text), the send button, which
 * sends the text with ConversationManager.sendMessage, and the attach button, which lets the user
 * choose what to attach and opens SendAttachmentActivity for it.
 */
public class ChatInputHandler {
    private static final String TAG = "app_ChatInputHandler";

    /**
     * The attachment types offered, in the order of the attach menu.
     */
    static final int[] ATTACHMENT_TYPES = {
            SendAttachmentActivity.TYPE_DEVICE_PICTURE,
            SendAttachmentActivity.TYPE_DEVICE_VIDEO,
            SendAttachmentActivity.TYPE_DEVICE_GALLERY,
            SendAttachmentActivity.TYPE_YOUTUBE_MUSIC,
            SendAttachmentActivity.TYPE_YOUTUBE_VIDEO,
            SendAttachmentActivity.TYPE_PLACE
    };

    /**
     * Must match ATTACHMENT_TYPES in length and order, because the dialog's index picks from both;
     * for example, item 2, the gallery label, starts TYPE_DEVICE_GALLERY.
     */
    private static final int[] ATTACHMENT_LABELS = {
            R.string.app_dialog_item_take_picture,
            R.string.app_chat_attach_video,
            R.string.app_chat_attach_gallery,
            R.string.app_chat_attach_youtube_music,
            R.string.app_chat_attach_youtube_video,
            R.string.app_chat_attach_place
    };

    private ChatFragmentParent parent;
    private ChatFragment fragment;
    private EditText text;
    private Button send;
    private Button attach;
    /**
     * Kept so destroy can dismiss a dialog that is still open.
     */
    private AlertDialog attachDialog;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSendButton();
        }
    };

    /**
     * @param parent   the host, which names the conversation
     * @param fragment the chat fragment; its view must exist
     */
    public ChatInputHandler(ChatFragmentParent parent, ChatFragment fragment) {
        this.parent = parent;
        this.fragment = fragment;

        View root = fragment.getRootView();
        this.text = (EditText) root.findViewById(R.id.text);
        this.send = (Button) root.findViewById(R.id.button_send);
        this.attach = (Button) root.findViewById(R.id.button_attach);

        this.text.addTextChangedListener(this.textWatcher);
        this.text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action behaves like the button; other actions return false
                // and get their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handleSend();
                    return true;
                }
                return false;
            }
        });
        this.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSend();
            }
        });
        this.attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachDialog();
            }
        });
        // Sets the starting state, so an empty field opens with send disabled.
        updateSendButton();
    }

    /**
     * Hides the soft keyboard.
     *
     * @param clearFocus true to take the focus from the text field as well
     */
    public void closeKeyboard(boolean clearFocus) {
        if (this.text == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) this.text.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The field's window token names the window whose keyboard is hidden; imm is checked
            // because getSystemService may return null.
            imm.hideSoftInputFromWindow(this.text.getWindowToken(), 0);
        }
        if (clearFocus) {
            this.text.clearFocus();
        }
    }

    public void onPause() {
        // Pausing hides the keyboard but leaves the focus, so the field keeps its cursor.
        closeKeyboard(false);
    }

    public void onResume() {
        updateSendButton();
    }

    /**
     * Lets go of the views; call when the fragment's view is destroyed.
     */
    public void destroy() {
        if (this.attachDialog != null) {
            this.attachDialog.dismiss();
            this.attachDialog = null;
        }
        // Listeners are removed before the views are nulled, so no callback runs against the null
        // fields afterwards.
        this.text.removeTextChangedListener(this.textWatcher);
        this.text.setOnEditorActionListener(null);
        this.send.setOnClickListener(null);
        this.attach.setOnClickListener(null);
        this.text = null;
        this.send = null;
        this.attach = null;
        this.parent = null;
        this.fragment = null;
    }

    private void updateSendButton() {
        // Trimming means whitespace does not count: "  " gives length 0 and a disabled button.
        this.send.setEnabled(this.text.getText().toString().trim().length() > 0);
    }

    private void handleSend() {
        String body = this.text.getText().toString().trim();
        // The keyboard action bypasses the disabled button, so an empty body is rejected here as
        // well. A logged-out user also gets an early return, and the text is then left in place.
        if (body.length() == 0 || this.parent.checkLoggedOut()) {
            return;
        }
        AppManager.getConversationManager().sendMessage(this.parent.getConversationId(), body);
        // Clearing the field fires the TextWatcher, which disables send again.
        this.text.setText("");
    }

    private void showAttachDialog() {
        Activity activity = this.fragment.getFragment().getActivity();
        String[] labels = new String[ATTACHMENT_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(ATTACHMENT_LABELS[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_chat_attach_title);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item closes the dialog, so the reference is dropped before the
                // attachment starts.
                attachDialog = null;
                startAttachment(ATTACHMENT_TYPES[which]);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        this.attachDialog = builder.show();
    }

    private void startAttachment(int type) {
        // After destroy the fragment is null, so nothing is started. Because the fragment is
        // checked first, the null parent is never touched.
        if (this.fragment == null || this.parent.checkLoggedOut()) {
            return;
        }
        // Takes the focus from the field as well as hiding the keyboard before another activity
        // comes up.
        closeKeyboard(true);
        Activity activity = this.fragment.getFragment().getActivity();
        Intent intent = new Intent(activity, SendAttachmentActivity.class);
        // SendAttachmentActivity reads these "conversationid" and "type" extras; the type is one
        // of ATTACHMENT_TYPES.
        intent.putExtra("conversationid", this.parent.getConversationId());
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }
}

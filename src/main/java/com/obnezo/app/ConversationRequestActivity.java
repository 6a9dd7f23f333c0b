package com.obnezo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one conversation request for the screen that started it for a result, showing progress
 * meanwhile: the contacts come in the extra "contacts". Answers RESULT_OK with the extra
 * "conversationid" when the request is done; when it fails it shows why and closes with
 * RESULT_CANCELED.
 */
public abstract class ConversationRequestActivity extends AppCompatActivity implements ConversationListener {
    private static final String TAG = "app_ConversationRequestActivity";

    private AppRequest request;
    private boolean failed;

    /**
     * @return the request, started with the contacts and the start intent's extras
     * @throws IllegalArgumentException when the contacts or extras don't do for it
     */
    protected abstract AppRequest sendRequest(ConversationManager cm, ArrayList<Contact> contacts);

    /**
     * @return the text shown while the request runs
     */
    protected abstract int getProgressMessage();

    /**
     * @return the text shown when the request failed
     */
    protected abstract int getErrorMessage();

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        if (MainActivity.checkLoggedOut(this)) {
            return;
        }
        setContentView(R.layout.conversation_request_activity);
        ((TextView) findViewById(R.id.message)).setText(getProgressMessage());

        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(this);
        if (savedInstanceState != null) {
            // The request goes on while the screen is made anew
            request = savedInstanceState.getParcelable("request");
            return;
        }
        try {
            request = sendRequest(cm, (ArrayList<Contact>) getIntent().getSerializableExtra("contacts"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onCreate: " + e.toString());
            showError();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("request", request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConversationManager cm = AppManager.getConversationManager();
        if (cm != null) {
            cm.removeListener(this);
        }
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values) {
        if (request.equals(this.request)) {
            this.request = null;
            Intent data = new Intent();
            data.putExtra("conversationid", values.getString(AppRequest.RESULT_CONVERSATION_ID));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
        if (request.equals(this.request)) {
            this.request = null;
            Log.w(TAG, "onConversationRequestFailed: " + error);
            if (!MainActivity.checkLoggedOut(this)) {
                showError();
            }
        }
    }

    private void showError() {
        if (failed) {
            return;
        }
        failed = true;
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getErrorMessage());
        builder.setNeutralButton(R.string.app_button_close, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onConversationStored(Conversation conversation) {
    }

    @Override
    public void onConversationDeleted(String conversationId) {
    }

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
}

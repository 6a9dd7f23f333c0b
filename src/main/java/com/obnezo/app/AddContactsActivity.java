package com.obnezo.app;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;

/**
 * Adds the contacts of the extra "contacts" to the conversation of the extra "conversationid" and
 * answers its id in "conversationid".
 */
public class AddContactsActivity extends ConversationRequestActivity {
    private static final String TAG = "app_AddContactsActivity";

    @Override
    protected AppRequest sendRequest(ConversationManager cm, ArrayList<Contact> contacts) {
        return cm.addContactsToConversation(getIntent().getStringExtra("conversationid"), contacts);
    }

    @Override
    protected int getProgressMessage() {
        return R.string.app_conversation_adding;
    }

    @Override
    protected int getErrorMessage() {
        return R.string.app_dialog_conversation_add_failed;
    }
}

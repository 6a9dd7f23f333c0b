/*
 * Builds a default group topic from the members' short names and then asks the manager to create
 * the conversation. With one contact or none, the topic stays null.
 */
package com.obnezo.app;

import android.text.TextUtils;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;

/**
 * Creates a conversation with the contacts of the extra "contacts" and answers its id in
 * "conversationid". A group gets its members' names as topic, which it needs.
 */
public class CreateConversationActivity extends ConversationRequestActivity {
    private static final String TAG = "app_CreateConversationActivity";

    @Override
    protected AppRequest sendRequest(ConversationManager cm, ArrayList<Contact> contacts) {
        String topic = null;
        // More than one contact makes a group; a null list or a single contact skips the topic.
        if (contacts != null && contacts.size() > 1) {
            User user = AppManager.getUserManager().getUser();
            StringBuilder sb = new StringBuilder();
            for (Contact c : contacts) {
                // The logged-in user is matched by user id or by mobile number and left out. For
                // example, contacts Ann, Bob and yourself give "Ann, Bob".
                boolean self = user != null && ((c.userId != null && c.userId.equals(user.id))
                        || (c.mobileNumber != null && c.mobileNumber.equals(user.mobileNumber)));
                if (!self) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(c.getShortName());
                }
            }
            // If every contact matched the user, the topic stays null.
            topic = TextUtils.isEmpty(sb) ? null : sb.toString();
        }
        return cm.createConversation(contacts, topic);
    }

    @Override
    protected int getProgressMessage() {
        return R.string.app_conversation_creating;
    }

    @Override
    protected int getErrorMessage() {
        return R.string.app_dialog_conversation_create_failed;
    }
}

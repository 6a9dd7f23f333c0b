/*
 * Hosts SelectContactsFragment and answers it through SelectContactsFragmentParent. The target
 * conversation comes from the intent, and its current members from the ConversationManager. The
 * title depends on whether a conversation id was passed. When the fragment reports that it is
 * finished, notifyFinished may open the chat of another conversation, then returns the id as the
 * result and closes.
 */
package com.obnezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.RadioButton;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;

/**
 * Picks contacts in a {@link SelectContactsFragment}: for a new conversation, whose chat opens once
 * it is created, or, with the extra "conversationid", to add them to that conversation. Answers
 * RESULT_OK with "conversationid" when it is done.
 */
public class SelectContactsActivity extends AppCompatActivity implements SelectContactsFragmentParent {
    private static final String TAG = "app_SelectContactsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the login check. When the user is logged out, onCreate
        // stops before setting a layout.
        AppManager.getInstance().init(this);
        if (checkLoggedOut()) {
            return;
        }
        setContentView(R.layout.selectcontacts_activity);
        setTitle(getConversationId() == null ? R.string.app_title_new_conversation : R.string.app_title_add_contacts);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The counter shows zero until the fragment reports a selection.
        setSelectedCounter(0);

        // On recreation, the fragment manager restores the fragment itself; adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SelectContactsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getConversationId() {
        return getIntent().getStringExtra("conversationid");
    }

    @Override
    public ArrayList<Contact> getOriginalContacts() {
        String id = getConversationId();
        Conversation conversation = id == null ? null : AppManager.getConversationManager().getConversation(id, true);
        // No id, an unknown conversation or one without a member list all give null.
        if (conversation == null || conversation.contacts == null) {
            return null;
        }
        // A new list, so the fragment can change it without changing the conversation's own list.
        return new ArrayList<Contact>(conversation.contacts);
    }

    @Override
    public boolean checkLoggedOut() {
        return MainActivity.checkLoggedOut(this);
    }

    @Override
    public void setSelectedCounter(int count) {
        // The count is shown as the text of the selector_right button.
        RadioButton rb = findViewById(R.id.selector_right);
        rb.setText(getString(R.string.app_contacts_selected, count));
    }

    /**
     * A conversation other than the one contacts were added to (a new one; adding to a one-to-one
     * conversation makes a new group too) opens in its chat.
     */
    @Override
    public void notifyFinished(String conversationId) {
        if (conversationId != null && !conversationId.equals(getConversationId())) {
            Conversation conversation = AppManager.getConversationManager().getConversation(conversationId, true);
            User user = AppManager.getUserManager().getUser();
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversationid", conversationId);
            // The title is empty when the conversation or the user is not known.
            intent.putExtra("title", conversation != null && user != null ? conversation.getTitle(user.id) : "");
            startActivity(intent);
        }
        // The id is returned even when it is null, always with RESULT_OK.
        Intent data = new Intent();
        data.putExtra("conversationid", conversationId);
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Hosts the chat fragment for one conversation and answers the fragment's ChatFragmentParent
 * calls. The conversation id and title come from the saved state if there is one, else from the
 * intent extras. onSaveInstanceState writes both back under the same keys, so a recreated activity
 * keeps the current title. The activity finishes when it has no id, when the fragment reports an
 * error, or when the shown conversation is deleted. A stored conversation with the same id
 * replaces the title.
 */
package com.obnezo.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.obnezo.app.chat.SingleChatFragment;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

/**
 * One conversation: hosts SingleChatFragment and the floating date label (R.id.dateview) it looks
 * up. Extras: "conversationid" (required) and "title" (shown until the conversation is loaded).
 */
public class ChatActivity extends AppCompatActivity implements ChatFragmentParent {
    private static final String TAG = "app_ChatActivity";

    private static final String FRAGMENT_TAG = "chat";

    private String conversationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().init(getApplicationContext());

        if (checkLoggedOut()) {
            return;
        }

        // The saved state is used whole rather than merged, so after a recreation the intent's
        // extras are ignored.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String title = null;
        if (extras != null) {
            this.conversationId = extras.getString("conversationid");
            title = extras.getString("title");
        }
        // The fragment can't load a conversation without an id.
        if (TextUtils.isEmpty(this.conversationId)) {
            finish();
            return;
        }

        setContentView(R.layout.chat_activity);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the tagged fragment itself, so adding
        // one only when none is found avoids two chat fragments.
        if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, SingleChatFragment.newInstance(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("conversationid", this.conversationId);
        // Saves the title now shown, which may be the one set in onConversationStored, so a
        // recreated screen does not fall back to the intent's title.
        outState.putString("title", getTitle() != null ? getTitle().toString() : null);
    }

    @Override
    public String getConversationId() {
        return this.conversationId;
    }

    @Override
    public boolean checkLoggedOut() {
        return MainActivity.checkLoggedOut(this);
    }

    @Override
    public void notifyError() {
        finish();
    }

    @Override
    public void onConversationStored(Conversation conversation) {
        // Every stored conversation arrives here; only the one with this id changes the title.
        if (conversation.id.equals(this.conversationId)) {
            User user = AppManager.getUserManager().getUser();
            // The title is worked out relative to the current user's id, and null is passed when
            // there is no user.
            String title = conversation.getTitle(user != null ? user.id : null);
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }

    @Override
    public void onConversationDeleted(String conversationId) {
        if (conversationId.equals(this.conversationId)) {
            finish();
        }
    }
}

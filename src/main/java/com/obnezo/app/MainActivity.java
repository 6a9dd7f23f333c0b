package com.obnezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The launcher. Logged out it hands over to SignupActivity at once; logged in it is the home
 * screen: the user's name, and in the content area (main_content) the stored conversations, the
 * newest first, kept current while the screen shows; a tap opens the conversation in
 * ChatActivity. Its options menu (R.menu.main_menu) holds the screen's other jobs.
 */
public class MainActivity extends AppCompatActivity implements UserListener, ConversationListener {
    private static final String TAG = "app_MainActivity";

    /**
     * Reads the stored conversations off the main thread, the most recently changed first.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<Conversation>> {
        private String userId;

        @Override
        protected List<Conversation> doInBackground(Void... params) {
            User user = AppManager.getUserManager().getUser();
            this.userId = user != null ? user.id : null;
            List<Conversation> l = AppManager.getConversationManager().getConversations(true);
            if (l != null) {
                Collections.sort(l, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation a, Conversation b) {
                        long ma = a.getModifiedOn();
                        long mb = b.getModifiedOn();
                        return ma > mb ? -1 : ma == mb ? 0 : 1;
                    }
                });
            }
            return l;
        }

        @Override
        protected void onPostExecute(List<Conversation> conversations) {
            loadTask = null;
            if (!paused && conversations != null) {
                adapter.setUserId(this.userId);
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(conversations);
                adapter.notifyDataSetChanged();
            }
            if (reloadPending) {
                reloadPending = false;
                loadConversations();
            }
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }
    }

    private ConversationsAdapter adapter;
    private LoadTask loadTask;
    private boolean reloadPending;
    private boolean paused = true;

    /**
     * Sends a logged out user to the signup screen: SignupActivity starts in a new task, which
     * clears every screen of the app, and the caller is finished.
     *
     * @param activity the calling screen
     * @return true if the user was logged out (the caller should stop what it was doing)
     */
    public static boolean checkLoggedOut(Activity activity) {
        AppManager.getInstance().init(activity.getApplicationContext());
        if (AppManager.getUserManager().isLoggedIn()) {
            return false;
        }
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        TrackingHandler.init(getApplicationContext());

        if (checkLoggedOut(this)) {
            return;
        }
        setContentView(R.layout.main_activity);

        this.adapter = new ConversationsAdapter(this);
        ListView list = findViewById(R.id.conversations);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openConversation(adapter.getItem(position));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                startActivity(new Intent(this, SelectContactsActivity.class));
                return true;
            case R.id.menu_contacts:
                startActivity(new Intent(this, AddressBookActivity.class));
                return true;
            case R.id.menu_refresh:
                AppManager.getConversationManager().refreshConversations();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingHandler.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackingHandler.endSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Already on its way to the signup screen (logged out in onCreate).
        if (isFinishing()) {
            return;
        }
        // The user may have been logged out while this screen was in the background.
        if (checkLoggedOut(this)) {
            return;
        }

        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);

        TrackingHandler.log("Home View");

        showUser(userManager.getUser());

        this.paused = false;
        // The notification of new messages led here, or is now old news.
        NewMessagesNotifier.cancel(this);
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(this);
        loadConversations();
        // The server may have more than was stored: answers arrive through the listener.
        cm.refreshConversations();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;

        UserManager userManager = AppManager.getUserManager();
        if (userManager != null) {
            userManager.removeListener(this);
        }
        ConversationManager cm = AppManager.getConversationManager();
        if (cm != null) {
            cm.removeListener(this);
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.reloadPending = false;
    }

    /**
     * The name may arrive after this screen opened (the profile's details are stored in the
     * background).
     */
    @Override
    public void onUserStored(User user) {
        showUser(user);
    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
    }

    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values) {
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
        checkLoggedOut(this);
    }

    @Override
    public void onConversationStored(Conversation conversation) {
        loadConversations();
    }

    @Override
    public void onConversationDeleted(String conversationId) {
        loadConversations();
    }

    @Override
    public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
        loadConversations();
    }

    @Override
    public void onMessagesDeleted(List<String> messageIds) {
        loadConversations();
    }

    @Override
    public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
        loadConversations();
    }

    @Override
    public void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus status) {
    }

    /**
     * Reads the conversations again; while a read runs, one more follows it.
     */
    private void loadConversations() {
        if (this.paused) {
            return;
        }
        if (this.loadTask != null) {
            this.reloadPending = true;
            return;
        }
        this.loadTask = new LoadTask();
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openConversation(Conversation conversation) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("conversationid", conversation.id);
        intent.putExtra("title", this.adapter.getTitle(getResources(), conversation));
        startActivity(intent);
    }

    private void showUser(User user) {
        TextView tv = findViewById(R.id.user_name);
        if (tv != null) {
            tv.setText(user != null ? user.getDisplayName() : "");
        }
    }
}

package com.obnezo.app;

import com.obnezo.sdk.data.Conversation;

/**
 * The Activity that hosts a chat fragment (ChatActivity).
 */
public interface ChatFragmentParent {

    /**
     * @return the id of the conversation to show, never null or empty
     */
    String getConversationId();

    /**
     * Sends a logged out user to the signup screen.
     *
     * @return true if the user was logged out
     */
    boolean checkLoggedOut();

    /**
     * The conversation can't be shown (no user, unknown or deleted conversation).
     */
    void notifyError();

    /**
     * A conversation was stored, any conversation, not only the one shown.
     */
    void onConversationStored(Conversation conversation);

    /**
     * A conversation was deleted; the fragment reports the deletion of its own loaded
     * conversation through notifyError instead.
     */
    void onConversationDeleted(String conversationId);
}

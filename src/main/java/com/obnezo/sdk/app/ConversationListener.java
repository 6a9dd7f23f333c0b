package com.obnezo.sdk.app;

import android.os.Bundle;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.List;

/**
 * Receives the results of {@link ConversationManager} requests and the conversation and message
 * storage changes, on the main thread.
 */
public interface ConversationListener {

    void onConversationRequestFinished(AppRequest request, Bundle values);

    /**
     * @param error the reason, or null when the service gave none
     */
    void onConversationRequestFailed(AppRequest request, RequestError error);

    void onConversationStored(Conversation conversation);

    void onConversationDeleted(String conversationId);

    void onMessagesStored(String conversationId, List<ChatMessage> messages);

    void onMessagesDeleted(List<String> messageIds);

    /**
     * A temporary message was replaced by the message the server stored.
     */
    void onMessageReplaced(String tmpId, ChatMessage newMessage);

    void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus status);
}

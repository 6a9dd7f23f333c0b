package com.obnezo.mw.sdk.app;

import com.obnezo.mw.sdk.data.MWMatch;

import java.util.ArrayList;

/**
 * Receives the results of {@link MWManager#processMessage}. Every method is called on the main
 * thread, and always after processMessage has returned.
 */
public interface MWManagerListener {

    /**
     * The magic words of a message are known, from the magic-word server or from storage.
     *
     * @param messageId      the id of the processed message
     * @param conversationId its conversation id
     * @param matches        its matches, never null; empty when the body holds no magic word
     */
    void onMessageProcessed(String messageId, String conversationId, ArrayList<MWMatch> matches);

    /**
     * A request to the magic-word server has been answered and its result reported with
     * onMessageProcessed. Messages answered from storage make no request and get no call here.
     */
    void onRequestFinished(MWRequest request);

    /**
     * A request to the magic-word server failed; nothing was stored for the message.
     *
     * @param messageId the id of the message the request was for
     */
    void onRequestFailed(MWRequest request, String messageId, MWRequestError error);
}

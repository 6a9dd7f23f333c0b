package com.obnezo.mw.sdk.data;

/**
 * A chat message handed to the magic-word service to find the magic words in its body.
 */
public class MWMessage {

    public String id;
    public String conversationId;
    public String userId;
    public String body;
    public long createdOn;

    public MWMessage(String id, String conversationId, String userId, String body, long createdOn) {
        this.id = id;
        this.conversationId = conversationId;
        this.userId = userId;
        this.body = body;
        this.createdOn = createdOn;
    }
}

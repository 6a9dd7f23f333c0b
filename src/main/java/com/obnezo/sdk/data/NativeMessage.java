package com.obnezo.sdk.data;

/**
 * The {@link NativeMessage} class represents an SMS of the device's own SMS store, kept to know
 * which ones were already copied to the server.
 */
public final class NativeMessage {

    /**
     * The SMS thread the message belongs to
     */
    public long threadId;

    /**
     * The other party's number
     */
    public String address;

    /**
     * The message text
     */
    public String body;

    /**
     * The timestamp in milliseconds the message was sent or received
     */
    public long createdOn;

    /**
     * true if the user sent the message, false if it was received
     */
    public boolean sentByMe;

    /**
     * true once the message is stored on the server
     */
    public boolean synced;


    public NativeMessage(long threadId, String address, String body, long createdOn, boolean sentByMe, boolean synced) {
        this.threadId = threadId;
        this.address = address;
        this.body = body;
        this.createdOn = createdOn;
        this.sentByMe = sentByMe;
        this.synced = synced;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NativeMessage[threadId=").append(threadId)
                .append(", address=").append(address)
                .append(", createdOn=").append(createdOn)
                .append(", sentByMe=").append(sentByMe)
                .append(", synced=").append(synced)
                .append("]");
        return sb.toString();
    }
}

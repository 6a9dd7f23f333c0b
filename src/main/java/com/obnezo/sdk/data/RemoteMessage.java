package com.obnezo.sdk.data;

import java.util.EnumSet;

/**
 * The {@link RemoteMessage} represents the data structure containing information information about a {@link ChatMessage} message
 */
public class RemoteMessage {
    /**
     * getRemoteMessageStatus matches these value strings exactly and case-sensitively.
     */
    public enum RemoteMessageStatus {
        PENDING("pending"),
        CONFIRM("confirm"),
        SEND("send"),
        CANCELLED("cancelled"),
        SENDING("sending"),
        SENT("sent"),
        DELIVERED("delivered"),
        FAILED("failed");

        private String value;

        RemoteMessageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    public String id;
    public String messageId;
    public String conversationId;
    public String recipientId;
    public String recipientNumber;
    public String body;

    public long createdon;

    public RemoteMessageStatus status;
    /**
     * The constructor does not set this, so it stays null until assigned.
     */
    public Contact contact;


    public RemoteMessage(String id, String messageId, String conversationId, String recipientId,
                         String recipientNumber, String body, long createdon, RemoteMessageStatus status) {
        this.id = id;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.recipientId = recipientId;
        this.recipientNumber = recipientNumber;
        this.body = body;
        this.createdon = createdon;
        this.status = status;
    }


    /**
     * equality is determined by id
     *
     * @param o - object parameter
     * @return true if same id, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Remote messages compare by id alone, in line with hashCode; other objects fall back to
        // identity.
        if (o != null && o instanceof RemoteMessage) {
            return ((RemoteMessage) o).id.equals(this.id);
        }
        return super.equals(o);
    }


    /**
     * hash code is determined by id
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }


    /**
     * @param status - the {@link RemoteMessage}'s status
     * @return the {@link RemoteMessageStatus} enum corresponding to the remote message status, null otherwise
     */
    public static final RemoteMessageStatus getRemoteMessageStatus(String status) {
        // An unknown or null status yields null, not a default.
        for (RemoteMessageStatus rms : EnumSet.allOf(RemoteMessageStatus.class)) {
            if (rms.getValue().equals(status)) {
                return rms;
            }
        }
        return null;
    }


    /**
     * Convert the {@link RemoteMessage} object into a printable string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RemoteMessage[id=").append(this.id).append(", message_id=").append(this.messageId)
                .append(", conversation_id=").append(this.conversationId)
                .append(", recipient_id=").append(this.recipientId)
                .append(", recipient_number=").append(this.recipientNumber)
                .append(", body=").append(this.body)
                .append(", createdon=").append(this.createdon)
                .append(", status=").append(this.status)
                .append("]");
        return sb.toString();
    }

}

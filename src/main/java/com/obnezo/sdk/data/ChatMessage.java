/*
 * Holds one chat message in one of three forms, chosen by the public constructor used: text,
 * system or attachment. Each form delegates to the private constructor, which fills the shared
 * fields and fixes the type, then sets only its own extra fields. Equality and hashing rest on the
 * id alone. The two nested enums carry lowercase string values, and the static lookups turn such
 * strings back into constants.
 */
package com.obnezo.sdk.data;

import java.util.EnumSet;
import java.util.Iterator;

public class ChatMessage {

    /**
     * Delivery states of a message, each carrying the lowercase string that getChatMessageStatus
     * maps back to the constant.
     */
    public enum ChatMessageStatus {
        PENDING("pending"),
        SENT("sent"),
        DELIVERED("delivered"),
        TRANSCODING("transcoding"),
        FAILED("failed"),
        RECEIVED("received"),
        READ("read");

        private String value;

        private ChatMessageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * The type set by the chosen constructor decides which of body, systemType, attachment and
     * taskId are filled.
     */
    public enum MessageType {
        TEXT("text"),
        ATTACHMENT("attachment"),
        SYSTEM("system");

        private String value;

        private MessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Values meant to be compared with systemType through isSystemType; this class never assigns
     * them itself.
     */
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_FRIEND_JOINED = "friendjoined";
    public static final String TYPE_CONVERSATION_LEAVE = "conversationleave";
    public static final String TYPE_CONVERSATION_CREATED = "conversationcreated";

    public String id;
    public String conversationId;
    public MessageType type;
    public String senderId;
    public String ownerId;
    public long createdOn;
    public long modifiedOn;
    public ChatMessageStatus status;
    public String systemType;

    public String body;
    public MessageAttachment attachment;
    public String taskId;

    /**
     * Sets the fields every message form shares, and is reached only through the three public
     * constructors, each passing its own MessageType.
     */
    private ChatMessage(MessageType type, String id, String conversationId, String senderId, String ownerId, long createdOn, long modifiedOn, ChatMessageStatus status) {
        this.type = type;
        this.id = id;
        this.conversationId = conversationId;
        this.senderId = senderId;
        this.ownerId = ownerId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.status = status;
    }

    public ChatMessage(String id, String conversationId, String senderId, String ownerId, long createdOn, long modifiedOn, ChatMessageStatus status, String body) {
        this(MessageType.TEXT, id, conversationId, senderId, ownerId, createdOn, modifiedOn, status);
        this.body = body;
    }

    /**
     * System messages get no sender or owner, so both stay null, and sameSender reports two system
     * messages as sharing a sender.
     */
    public ChatMessage(String id, String conversationId, long createdOn, long modifiedOn, ChatMessageStatus status, String systemType, String body) {
        this(MessageType.SYSTEM, id, conversationId, null, null, createdOn, modifiedOn, status);
        this.systemType = systemType;
        this.body = body;
    }

    /**
     * taskId is set only here, so it stays null on text and system messages.
     */
    public ChatMessage(String id, String conversationId, String senderId, String ownerId, long createdOn, long modifiedOn, ChatMessageStatus status, MessageAttachment attachment, String taskId) {
        this(MessageType.ATTACHMENT, id, conversationId, senderId, ownerId, createdOn, modifiedOn, status);
        this.attachment = attachment;
        this.taskId = taskId;
    }

    @Override
    public boolean equals(Object o) {
        // For null or a non-ChatMessage argument this falls back to Object identity, which can
        // only be false here.
        if (o == null || !(o instanceof ChatMessage)) {
            return super.equals(o);
        }

        // Two messages with the same id are equal whatever their other fields differ in, which
        // matches hashCode using only the id.
        return ((ChatMessage) o).id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Message[");
        sb.append("id=").append(this.id);
        sb.append(", type=").append(this.type);
        sb.append(", conversationId=").append(this.conversationId);
        sb.append(", createdOn=").append(this.createdOn);
        sb.append(", modifiedOn=").append(this.modifiedOn);
        sb.append(", body=").append(this.body);
        sb.append(", systemType=").append(this.systemType);
        // Prints the lowercase status string rather than the constant name, or null when no status
        // is set.
        sb.append(", status=").append(this.status != null ? this.status.getValue() : null);
        sb.append(", senderId=").append(this.senderId);
        sb.append(", attachment=").append(this.attachment);
        sb.append(", taskId=").append(this.taskId);
        sb.append("]");

        return sb.toString();
    }

    public String getChatMessageStatusValue() {
        return this.status.getValue();
    }

    public String getMessageTypeValue() {
        return this.type == null ? null : this.type.getValue();
    }

    public boolean isSystemType(String systemType) {
        // A null systemType gives false for any argument, null included.
        return this.systemType == null ? false : this.systemType.equals(systemType);
    }

    /**
     * Scans every constant and compares its string. "delivered" gives DELIVERED, but "DELIVERED",
     * null or an unknown string gives null, since the match is case-sensitive.
     */
    public static final ChatMessageStatus getChatMessageStatus(String value) {
        Iterator<ChatMessageStatus> iter = EnumSet.allOf(ChatMessageStatus.class).iterator();
        while (iter.hasNext()) {
            ChatMessageStatus status = iter.next();
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }

    public boolean isAttachmentMessage() {
        return this.type == MessageType.ATTACHMENT;
    }

    public boolean isSystemMessage() {
        return this.type == MessageType.SYSTEM;
    }

    public boolean isTextMessage() {
        return this.type == MessageType.TEXT;
    }

    public boolean sameSender(ChatMessage otherMessage) {
        boolean sameSender = false;
        // True when both sender ids are null or both are equal. A null id here with a non-null id
        // on the other message gives false.
        if ((this.senderId == null && otherMessage.senderId == null)
                || (this.senderId != null && this.senderId.equals(otherMessage.senderId))) {
            sameSender = true;
        }
        return sameSender;
    }

    /**
     * Same scan as getChatMessageStatus: "attachment" gives ATTACHMENT, and anything unmatched
     * gives null.
     */
    public static final MessageType getMessageType(String value) {
        Iterator<MessageType> iter = EnumSet.allOf(MessageType.class).iterator();
        while (iter.hasNext()) {
            MessageType type = iter.next();
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

}

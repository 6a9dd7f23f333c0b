package com.obnezo.sdk.data;

import android.text.TextUtils;

import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link Conversation} class represents the data structure containing information about the list of messages of this conversation.
 *
 */
public final class Conversation {
    /**
     * The {@link Conversation} identifier.
     */
    public String id;

    /**
     * The {@link Conversation} topic
     */
    public String topic;

    /**
     * The list of {@link Conversation}'s {@link Contact}s
     */
    public List<Contact> contacts;

    /**
     * The list of {@link Conversation}'s users identifiers
     */
    public List<String> members;

    /**
     * true if the conversation is a favorite one, false otherwise
     */
    public boolean isFavorite;

    /**
     * The conversation 's avatar url or null if not existing
     */
    public String avatarUrl;

    /**
     * The timestamp in milliseconds representing the creation date of the conversation
     */
    public long createdOn;

    /**
     * The timestamp in milliseconds representing the last modification of the conversation
     */
    public long modifiedOn;

    /**
     * The timestamp in milliseconds representing the last synchronization of the conversation
     */
    public long refreshedOn;

    /**
     * The timestamp in milliseconds representing the last read of the conversation
     */
    public long lastReadOn;

    /**
     * The conversation owner identifier
     */
    public String ownerId;

    /**
     * true if conversation 's oldest {@link ChatMessage} message has been cached, false otherwise
     */
    public boolean oldestCached;

    /**
     * The number of messages to be read for that {@link Conversation}
     */
    public int nrUnreadMessages;

    /**
     * true if the conversation is a group one, false if it is a 1 to 1 one
     */
    public boolean isGroup;

    public ChatMessage lastMessage;


    /**
     * Title and initials are computed once and kept. Nothing shown here resets them, so later
     * changes to topic, contacts or isGroup, or a different excludeUser, do not alter what
     * getTitle and getInitials return.
     */
    private String cachedTitle;
    private String cachedInitials;


    public Conversation(String id, String topic, String ownerId, long createdOn,
                        long modifiedOn, long lastReadOn, String avatarUrl, ChatMessage lastMessage,
                        boolean oldestCached, int nrUnreadMessages, boolean isGroup, boolean isFavorite,
                        long refreshedOn) {
        // Both lists start empty and are filled only through the add and set methods, never from
        // constructor arguments.
        this.contacts = new ArrayList<>();
        this.members = new ArrayList<>();
        this.id = id;
        this.topic = topic;
        this.ownerId = ownerId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.lastReadOn = lastReadOn;
        this.avatarUrl = avatarUrl;
        this.lastMessage = lastMessage;
        this.oldestCached = oldestCached;
        this.nrUnreadMessages = nrUnreadMessages;
        this.isGroup = isGroup;
        this.refreshedOn = refreshedOn;
        this.isFavorite = isFavorite;
    }


    /**
     * Check if the user (userId) is the {@link Conversation} owner
     * @param userId - the client user's userId to be checked
     * @return true if the user (userId) is the {@link Conversation} owner, false otherwise
     */
    public boolean isOwner(String userId) {
        // A null userId yields false even when ownerId is null too.
        if ((userId == null) || !userId.equals(ownerId)) {
            return false;
        }

        return true;
    }


    /**
     * Add the parameter {@link Contact} to the {@link Conversation}'s contact list
     * @param contact - the {@link Contact} to be added
     */
    public void addContact(Contact contact) {
        contacts.add(contact);
    }

    /**
     * Add the parameter userId to the {@link Conversation}'s members list
     * @param userId - the user id to be added
     */
    public void addMember(String userId) {
        // There is no duplicate check, so adding the same id twice stores it twice.
        members.add(userId);
    }

    /**
     * Add the list of parameter {@link Contact}s to the {@link Conversation}'s contact list
     * @param contactList - the list of {@link Contact}s to be added
     */
    public void addContacts(List<Contact> contactList) {
        contacts.addAll(contactList);
    }

    /**
     * Replace the  {@link Conversation}'s contact list with the parameter list of {@link Contact}s
     * @param contactList - the new list of {@link Contact}s
     */
    public void setContacts(List<Contact> contactList) {
        // The list is cleared before copying, so afterwards it holds exactly the entries of
        // contactList, in that order.
        contacts.clear();
        contacts.addAll(contactList);
    }


    /**
     * Get a {@link Contact} of the {@link Conversation} by its userId
     * @param userId - the userId of the desired {@link Contact}
     * @return the {@link Contact} matching the userId if found, null otherwise
     */
    public Contact getContact(String userId) {
        // The first match in list order wins. Contacts with a null userId never match, and a null
        // userId argument finds nothing.
        for (Contact lContact : contacts) {
            if ((lContact.userId != null) && lContact.userId.equals(userId)) {
                return lContact;
            }
        }
        return null;
    }


    /**
     * @param userId - the userId of the contact to be found
     * @return true if the {@link Conversation}'s {@link Contact} list contains the parameter userId, false otherwise
     */
    public boolean containsContact(String userId) {
        for(Contact lContact: contacts) {
            if ((lContact.userId != null) && lContact.userId.equals(userId))
                return true;
        }
        return false;
    }


    /**
     * Check if the userId is in the list of members
     *
     * @param userId - the userId of the member to be found
     * @return true if the {@link Conversation}'s members list contains the parameter userId, false otherwise
     */
    public boolean isMember(String userId) {
        return members.contains(userId);
    }


    /**
     * Get the {@link Conversation}'s title containing the {@link Contact}s display name string (first name + last name) or {@link Conversation}'s topic if existing
     * @return the {@link Conversation}'s name
     */
    public String getTitle(String excludeUser) {
        // The first call fixes the title, including which user it excluded.
        if (cachedTitle != null) {
            return cachedTitle;
        }

        if (!TextUtils.isEmpty(topic)) {
            cachedTitle = topic;
        } else {
            // Names are joined with ", " in contact order, skipping excludeUser. Example: contacts
            // u1, u2 and u3 with excludeUser u1 give "<u2 name>, <u3 name>". Group conversations
            // use short names and one-to-one ones use display names. With no remaining contacts
            // the title is empty.
            final StringBuilder title = new StringBuilder();
            for (final Contact contact : contacts) {
                if ((contact.userId != null) && contact.userId.equals(excludeUser))
                    continue;

                if (title.length() != 0)
                    title.append(", ");

                if (isGroup)
                    title.append(contact.getShortName());
                else
                    title.append(contact.getDisplayName());
            }

            cachedTitle = title.toString();
        }

        if (cachedTitle == null) {
            cachedTitle = "";
        }
        return cachedTitle;
    }

    /**
     * Get the {@link Conversation}'s displayed initials
     * Taken from the topic if existing, otherwise from the first non-excluded {@link Contact}, or an empty string
     * @return the {@link Conversation}'s displayed initials
     */
    public String getInitials(String excludeUser) {
        if (cachedInitials != null) {
            return cachedInitials;
        }

        // A non-empty topic wins; otherwise only the first contact other than excludeUser is used.
        if (TextUtils.isEmpty(topic)) {
            for (Contact contact : contacts) {
                if ((contact.userId != null) && contact.userId.equals(excludeUser))
                    continue;
                cachedInitials = contact.getInitials();
                break;
            }
        } else {
            cachedInitials = ValueUtils.getInitials(topic);
        }


        // This covers having no remaining contact or a null from getInitials. The empty string is
        // cached too, so it is not retried.
        if (cachedInitials == null) {
            cachedInitials = "";
        }
        return cachedInitials;
    }

    /**
     * Group conversations always return their own avatarUrl, even null. One-to-one ones use it
     * only when non-empty, else the first non-excluded contact with a non-null avatarUrl, else
     * null.
     */
    public String getAvatarUrl(String excludeUser) {
        if (isGroup || !TextUtils.isEmpty(avatarUrl)) {
            return avatarUrl;
        }
        String url = null;

        for (Contact lContact : contacts) {
            if ((lContact.userId != null) && lContact.userId.equals(excludeUser))
                continue;
            if (lContact.avatarUrl != null) {
                url = lContact.avatarUrl;
                break;
            }
        }
        return url;
    }


    public String getContactDisplayName(String userId) {
        final Contact contact = getContact(userId);
        return (contact != null) ? contact.getDisplayName() : null;
    }


    /**
     * @param lastMessage - the chat message to be checked
     * @return true if the conversation contains the param lastMessage
     */
    public boolean containsLastMessage(ChatMessage lastMessage) {
        return (this.lastMessage != null && this.lastMessage.equals(lastMessage));
    }

    public boolean containsLastMessage(String lastMessageId) {
        return (lastMessage != null && this.lastMessage.id.equals(lastMessageId));
    }


    /**
     * This is the later of the conversation's own change time and its last message's. Example:
     * modifiedOn 1000 and lastMessage.modifiedOn 1500 give 1500.
     */
    public long getModifiedOn() {
        return (this.lastMessage != null)
                ? Math.max(this.lastMessage.modifiedOn, this.modifiedOn)
                : this.modifiedOn;
    }


    /**
     * equality is determined by conversation id
     *
     * @param o - object parameter
     * @return true if same id, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Conversations compare by id alone, in line with hashCode; any other object falls back to
        // identity.
        if (o != null && o instanceof Conversation) {
            return ((Conversation) o).id.equals(this.id);
        }
        return super.equals(o);
    }


    /**
     * hash code is determined by conversation id
     *
     * @return conversation id hash code
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Convert the {@link Conversation} object into a printable string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Conversation[id=").append(id)
                .append(", topic=").append(topic)
                .append(", group=").append(isGroup)
                .append(", favorite=").append(isFavorite)
                .append(", avatarUrl=").append(avatarUrl)
                .append(", createdOn=").append(ValueUtils.getUTCTimeString(createdOn))
                .append(", modifiedOn=").append(ValueUtils.getUTCTimeString(modifiedOn))
                .append(", lastReadOn=").append(ValueUtils.getUTCTimeString(lastReadOn))
                .append(", ownerId=").append(ownerId)
                .append(", oldestCached=").append(oldestCached)
                .append(", nrUnreadMessages=").append(nrUnreadMessages)
                .append("]");
        return sb.toString();
    }
}

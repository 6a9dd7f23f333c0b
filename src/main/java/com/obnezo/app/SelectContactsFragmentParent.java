package com.obnezo.app;

import com.obnezo.sdk.data.Contact;

import java.util.ArrayList;

/**
 * The host of {@link SelectContactsFragment}: says whether contacts are picked for a new
 * conversation or added to an existing one, and takes the fragment's counter and outcome.
 */
public interface SelectContactsFragmentParent {

    /**
     * @return the id of the conversation the contacts are added to, null for a new conversation
     */
    String getConversationId();

    /**
     * @return the members of that conversation (the user among them), null for a new conversation
     */
    ArrayList<Contact> getOriginalContacts();

    /**
     * @return true if the user is logged out (the host is then on its way to the signup screen)
     */
    boolean checkLoggedOut();

    /**
     * @param count the number of contacts selected
     */
    void setSelectedCounter(int count);

    /**
     * The conversation was created, or the contacts were added.
     *
     * @param conversationId the conversation's id
     */
    void notifyFinished(String conversationId);
}

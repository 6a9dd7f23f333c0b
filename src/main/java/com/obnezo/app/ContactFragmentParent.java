package com.obnezo.app;

/**
 * The host of {@link ContactFragment}: names the address book contact to show and takes the
 * fragment's title, logout check and error.
 */
public interface ContactFragmentParent {

    /**
     * @return the ContactsContract lookup key of the contact shown
     */
    String getLookupKey();

    /**
     * @return the ContactsContract contact id of the contact shown, -1 if it is not known
     */
    long getContactId();

    /**
     * Shows the contact's name as the screen's title (an Activity's own setTitle serves).
     */
    void setTitle(CharSequence title);

    /**
     * @return true if the user is logged out (the host is then on its way to the signup screen)
     */
    boolean checkLoggedOut();

    /**
     * There is no user or no address book contact for the lookup key: the host closes.
     */
    void notifyError();
}

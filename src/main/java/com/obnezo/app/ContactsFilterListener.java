package com.obnezo.app;

/**
 * Told by {@link ContactsItemFilter} when a search has been applied to the list.
 */
public interface ContactsFilterListener {

    /**
     * @param constraint the search text, never null
     * @param size       the number of contacts it found
     */
    void onFilterResult(String constraint, int size);
}

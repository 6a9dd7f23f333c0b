package com.obnezo.app.util;

/**
 * Receives the choice made in a {@link ListDialogFragment}: its target fragment if one was set,
 * else its host Activity.
 */
public interface ListDialogListener {

    /**
     * @param title the dialog's title
     * @param tag   the tag given to {@link ListDialogFragment#newInstance}, unchanged (may be null)
     * @param item  the chosen item
     */
    void onListDialogClicked(String title, String tag, ListDialogItem item);
}

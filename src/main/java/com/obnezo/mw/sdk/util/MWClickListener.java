package com.obnezo.mw.sdk.util;

/**
 * Receives the tap on a magic word shown in a message.
 */
public interface MWClickListener {

    /**
     * Called on the main thread when a magic word is tapped.
     *
     * @param url the url of the tapped magic word
     */
    void onMWClicked(String url);
}

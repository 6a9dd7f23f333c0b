package com.obnezo.mw.sdk.data;

/**
 * A magic word known to the magic-word server, and the url a tap on it opens.
 */
public class MagicWord {

    public String id;
    public String url;

    public MagicWord(String id, String url) {
        this.id = id;
        this.url = url;
    }
}

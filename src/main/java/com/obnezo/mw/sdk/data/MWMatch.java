package com.obnezo.mw.sdk.data;

/**
 * One occurrence of a magic word in a message: the characters [start, end) of its body.
 */
public class MWMatch {

    public String messageId;
    public int start;
    public int end;
    public String match;
    public MagicWord magicWord;

    public MWMatch(String messageId, int start, int end, String match, MagicWord magicWord) {
        this.messageId = messageId;
        this.start = start;
        this.end = end;
        this.match = match;
        this.magicWord = magicWord;
    }
}

package com.obnezo.app;

import android.text.SpannableString;

import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.sdk.data.ChatMessage;

import java.util.List;

/**
 * One row of the chat: the message and what the chat worked out for it, kept while the row is
 * recycled and redrawn.
 */
public class ChatItem {

    public ChatMessage message;

    /**
     * The body with its spans (emojis, magic words), made on first use.
     */
    public SpannableString spanString;

    /**
     * True once the emoji spans were added to spanString.
     */
    public boolean emojiAdded;

    /**
     * True once the magic-word spans of matches were added to spanString.
     */
    public boolean mwAdded;

    /**
     * True while the magic words of the message are asked for.
     */
    public boolean isProcessingMws;

    /**
     * The magic words of the body, null until the message was processed.
     */
    public List<MWMatch> matches;

    /**
     * The playback state of an audio attachment, made when its row is first drawn.
     */
    public AudioClipItem audioClipItem;

    public ChatItem(ChatMessage message) {
        this.message = message;
    }

    /**
     * @return the body as a SpannableString, the same one on every call (empty for no body)
     */
    public SpannableString getSpannableString() {
        if (spanString == null) {
            spanString = new SpannableString(message.body != null ? message.body : "");
        }
        return spanString;
    }
}

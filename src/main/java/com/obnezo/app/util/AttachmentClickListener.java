package com.obnezo.app.util;

import com.obnezo.app.ChatItem;
import com.obnezo.sdk.data.MessageAttachment;

/**
 * Taps on the attachments of chat rows.
 */
public interface AttachmentClickListener {

    void onImageAttachmentClick(MessageAttachment attachment);

    /**
     * The whole item is handed over: its audioClipItem holds the playback state.
     */
    void onAudioAttachmentClick(ChatItem item);

    void onPlaceAttachmentClick(MessageAttachment attachment);

    void onVideoAttachmentClick(MessageAttachment attachment);
}

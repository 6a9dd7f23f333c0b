package com.obnezo.app;

import com.obnezo.app.youtube.YoutubeEntry;

/**
 * The host of the fragments that choose an attachment ({@link YoutubeFragment},
 * {@link PlacesFragment}): they hand it what the user chose, and it sends it.
 *
 * @see SendAttachmentActivity
 */
public interface SendAttachmentFragmentParent {

    /**
     * Sends a YouTube video or music video as a reference attachment.
     */
    void sendYoutubeAttachment(YoutubeEntry entry);

    /**
     * Sends a place as a place attachment.
     *
     * @param placeId the id the places service knows the place by
     */
    void sendPlaceAttachment(String placeId);
}

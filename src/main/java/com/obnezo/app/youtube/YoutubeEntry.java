package com.obnezo.app.youtube;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One video (or music video) of a YouTube search: what the list shows and what a reference
 * attachment sends, its watch page {@link #url} and its high quality thumbnail
 * {@link #hQThumbnailUrl}.
 */
public class YoutubeEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String channel;
    /** The video's watch page. */
    public String url;
    /** The small thumbnail, for lists. */
    public String thumbnailUrl;
    /** The high quality thumbnail, sent with the attachment. */
    public String hQThumbnailUrl;

    /**
     * @param o one item of the search's answer
     * @return the entry, or null if the item lacks its url or thumbnail
     */
    public static YoutubeEntry fromJson(JSONObject o) {
        YoutubeEntry e = new YoutubeEntry();
        e.id = o.optString("id", null);
        e.title = o.optString("title", "");
        e.channel = o.optString("channel", "");
        e.url = o.optString("url", null);
        e.hQThumbnailUrl = o.optString("hq_thumbnail_url", null);
        e.thumbnailUrl = o.optString("thumbnail_url", e.hQThumbnailUrl);
        if (TextUtils.isEmpty(e.url) || TextUtils.isEmpty(e.hQThumbnailUrl)) {
            return null;
        }
        return e;
    }

    @Override
    public String toString() {
        return title;
    }
}

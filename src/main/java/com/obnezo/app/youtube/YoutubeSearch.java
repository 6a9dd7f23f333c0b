package com.obnezo.app.youtube;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.app.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The YouTube search the app asks: its address is the manifest's meta-data
 * {@link #META_SERVER_URL}. {@code GET BASE/search?category=music|video&q=TEXT} answers
 * {@code {"items": [{"id", "title", "channel", "url", "thumbnail_url", "hq_thumbnail_url"}]}}.
 */
public final class YoutubeSearch {
    private static final String TAG = "app_YoutubeSearch";

    public static final String META_SERVER_URL = "youtube_server_url";
    public static final String CATEGORY_MUSIC = "music";
    public static final String CATEGORY_VIDEO = "video";

    private YoutubeSearch() {
    }

    /**
     * @param category {@link #CATEGORY_MUSIC} or {@link #CATEGORY_VIDEO}
     * @param query    the words to search for; empty for the category's list
     * @return the url of the search, or null if the manifest names no YouTube search
     */
    public static String getSearchUrl(Context context, String category, String query) {
        String base = AppManager.getApplicationMetaData(context, META_SERVER_URL);
        if (TextUtils.isEmpty(base)) {
            Log.w(TAG, "No meta-data " + META_SERVER_URL);
            return null;
        }
        Uri.Builder b = Uri.parse(base).buildUpon().appendPath("search")
                .appendQueryParameter("category", category);
        if (!TextUtils.isEmpty(query)) {
            b.appendQueryParameter("q", query.trim());
        }
        return b.build().toString();
    }

    /**
     * @return the entries of a search's answer, in its order (items without url or thumbnail
     * left out)
     */
    public static ArrayList<YoutubeEntry> parse(JSONObject answer) {
        ArrayList<YoutubeEntry> entries = new ArrayList<>();
        JSONArray items = answer == null ? null : answer.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                YoutubeEntry e = o == null ? null : YoutubeEntry.fromJson(o);
                if (e != null) {
                    entries.add(e);
                }
            }
        }
        return entries;
    }
}

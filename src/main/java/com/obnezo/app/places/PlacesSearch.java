package com.obnezo.app.places;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.app.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The places service the app asks: its address is the manifest's meta-data
 * {@link #META_SERVER_URL}.
 * <ul>
 * <li>{@code GET BASE/search?latitude=&longitude=&radius=&query=}: {@code {"results": [place]}},
 * nearest first when a location is given;</li>
 * <li>{@code GET BASE/details/PLACE_ID}: {@code {"result": place}}.</li>
 * </ul>
 * A place is {@code {"place_id", "name", "address", "latitude", "longitude", "types",
 * "distance", "phone", "website"}} (see {@link Place#fromJson}).
 */
public final class PlacesSearch {
    private static final String TAG = "app_PlacesSearch";

    public static final String META_SERVER_URL = "places_server_url";
    /** How far from the user places are looked for, in metres. */
    public static final int RADIUS_M = 5000;

    private PlacesSearch() {
    }

    /**
     * @param location the user's location, or null to search everywhere
     * @param query    words the places must have, or empty
     * @return the url of the search, or null if the manifest names no places service
     */
    public static String getSearchUrl(Context context, Location location, String query) {
        Uri.Builder b = getBase(context);
        if (b == null) {
            return null;
        }
        b.appendPath("search");
        if (location != null) {
            b.appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("longitude", String.valueOf(location.getLongitude()))
                    .appendQueryParameter("radius", String.valueOf(RADIUS_M));
        }
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(query.trim())) {
            b.appendQueryParameter("query", query.trim());
        }
        return b.build().toString();
    }

    /**
     * @return the url of the place's details, or null if the manifest names no places service
     */
    public static String getDetailsUrl(Context context, String placeId) {
        Uri.Builder b = getBase(context);
        return b == null ? null : b.appendPath("details").appendPath(placeId).build().toString();
    }

    /**
     * @return the places of a search's answer, in its order
     */
    public static ArrayList<Place> parseResults(JSONObject answer) {
        ArrayList<Place> places = new ArrayList<>();
        JSONArray results = answer == null ? null : answer.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            Place p = o == null ? null : Place.fromJson(o);
            if (p != null) {
                places.add(p);
            }
        }
        return places;
    }

    /**
     * @return the place of a details answer, or null
     */
    public static Place parseDetails(JSONObject answer) {
        JSONObject o = answer == null ? null : answer.optJSONObject("result");
        return o == null ? null : Place.fromJson(o);
    }

    private static Uri.Builder getBase(Context context) {
        String base = AppManager.getApplicationMetaData(context, META_SERVER_URL);
        if (TextUtils.isEmpty(base)) {
            Log.w(TAG, "No meta-data " + META_SERVER_URL);
            return null;
        }
        return Uri.parse(base).buildUpon();
    }
}

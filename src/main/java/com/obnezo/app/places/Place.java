package com.obnezo.app.places;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A place of the places service: what the place list and the place details show.
 */
public class Place implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The id a place attachment carries. */
    public String id;
    public String name;
    public String address;
    public double latitude;
    public double longitude;
    /** What kind of place it is, e.g. "park, landmark"; empty if unknown. */
    public String types;
    /** Metres from the user, or -1 if not known. */
    public long distance = -1;
    /** Null if unknown. */
    public String phone;
    /** Null if unknown. */
    public String website;

    /**
     * @param o a place of the service's answer
     * @return the place, or null if it has no id or name
     */
    public static Place fromJson(JSONObject o) {
        Place p = new Place();
        p.id = o.optString("place_id", null);
        p.name = o.optString("name", null);
        if (TextUtils.isEmpty(p.id) || TextUtils.isEmpty(p.name)) {
            return null;
        }
        p.address = o.optString("address", "");
        p.latitude = o.optDouble("latitude", 0);
        p.longitude = o.optDouble("longitude", 0);
        JSONArray types = o.optJSONArray("types");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; types != null && i < types.length(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(types.optString(i));
        }
        p.types = sb.toString();
        p.distance = o.has("distance") ? o.optLong("distance", -1) : -1;
        p.phone = o.optString("phone", null);
        p.website = o.optString("website", null);
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}

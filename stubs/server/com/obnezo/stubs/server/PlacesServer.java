/*
 * A replacement for Google's places service, written for this project (stubs/server). The real
 * service can't be had; this one answers from a small catalogue file
 * (stubs/server/catalogue/places.json) and computes every answer from it. It answers only what
 * the app's PlacesFragment and PlaceDetailActivity ask.
 */
package com.obnezo.stubs.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The places service, served under "/places". Its places come from the catalogue file
 * {@link #CATALOGUE} (key "places"): each with "id", "name", "address", "latitude", "longitude",
 * "types" (a list of words) and, optionally, "phone" and "website".
 * <ul>
 * <li>{@code GET /places/search?latitude=LAT&longitude=LNG&radius=M&query=TEXT}: {@code
 * {"results": [{"place_id", "name", "address", "latitude", "longitude", "types", "distance"}]}}.
 * With a location: the places within the radius (metres, 1-50000, default 5000) of it, nearest
 * first, each with its distance in whole metres. Without one: every place, by name, without
 * distance. Either way only those whose name, address or types hold every word of the query (any
 * case; no query: all).</li>
 * <li>{@code GET /places/details/PLACE_ID}: {@code {"result": {"place_id", "name", "address",
 * "latitude", "longitude", "types", "phone", "website"}}} (phone and website only if known).</li>
 * </ul>
 * Errors are JSON {"error": code, "error_description": text}: 400 "invalid_request" for a bad
 * parameter, 404 "not_found" for an unknown place or path.
 */
public final class PlacesServer extends ServerPart {

    public static final String ROOT = "/places";
    public static final String CATALOGUE = "places.json";

    private static final double DEFAULT_RADIUS = 5000;
    private static final double MAX_RADIUS = 50000;
    private static final double EARTH_RADIUS = 6371008.8;

    /** A place of the catalogue. */
    private static final class Place {
        final String id;
        final String name;
        final String address;
        final double latitude;
        final double longitude;
        final List<String> types = new ArrayList<>();
        final String phone;
        final String website;

        Place(Map<String, Object> e) throws IOException {
            id = Catalogue.text(e, "id", true);
            name = Catalogue.text(e, "name", true);
            address = Catalogue.text(e, "address", true);
            latitude = Catalogue.number(e, "latitude");
            longitude = Catalogue.number(e, "longitude");
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw new IOException("Place " + id + ": no such location");
            }
            Object t = e.get("types");
            if (t instanceof List) {
                for (Object o : (List<?>) t) {
                    types.add(String.valueOf(o));
                }
            }
            phone = Catalogue.text(e, "phone", false);
            website = Catalogue.text(e, "website", false);
        }

        Map<String, Object> toJson() {
            return obj("place_id", id, "name", name, "address", address,
                    "latitude", latitude, "longitude", longitude, "types", types);
        }
    }

    private final Map<String, Place> places = new LinkedHashMap<>();

    /**
     * @param catalogueDir the folder of {@link #CATALOGUE}
     * @throws IOException if the catalogue can't be read or has a bad entry
     */
    public PlacesServer(Path catalogueDir) throws IOException {
        super(ROOT);
        for (Map<String, Object> e : Catalogue.read(catalogueDir, CATALOGUE, "places")) {
            Place p = new Place(e);
            if (places.put(p.id, p) != null) {
                throw new IOException("Place " + p.id + " is twice in " + CATALOGUE);
            }
        }
    }

    @Override
    protected Reply serve(Request r) {
        if (r.is("GET", "search")) {
            return search(r);
        }
        if (r.is("GET", "details", "*")) {
            return details(r.path.get(1));
        }
        return error(404, "not_found", "No such endpoint: " + r.method + " " + ROOT + "/" + String.join("/", r.path));
    }

    private Reply search(Request r) {
        String lat = r.query.get("latitude");
        String lng = r.query.get("longitude");
        if ((lat == null) != (lng == null)) {
            throw new Failure(400, "invalid_request", "latitude and longitude come together");
        }
        String query = r.query.get("query");
        List<Map<String, Object>> results = new ArrayList<>();
        if (lat == null) {
            List<Place> found = new ArrayList<>();
            for (Place p : places.values()) {
                if (matches(query, p)) {
                    found.add(p);
                }
            }
            found.sort(Comparator.comparing((Place p) -> p.name.toLowerCase(java.util.Locale.ROOT)));
            for (Place p : found) {
                results.add(p.toJson());
            }
            return ok(obj("results", results));
        }

        double la = number(lat, "latitude", -90, 90);
        double lo = number(lng, "longitude", -180, 180);
        String rad = r.query.get("radius");
        double radius = rad == null ? DEFAULT_RADIUS : number(rad, "radius", 1, MAX_RADIUS);
        List<Object[]> near = new ArrayList<>();
        for (Place p : places.values()) {
            double d = distance(la, lo, p.latitude, p.longitude);
            if (d <= radius && matches(query, p)) {
                near.add(new Object[] {d, p});
            }
        }
        near.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        for (Object[] o : near) {
            Map<String, Object> m = ((Place) o[1]).toJson();
            m.put("distance", Math.round((Double) o[0]));
            results.add(m);
        }
        return ok(obj("results", results));
    }

    private static boolean matches(String query, Place p) {
        return Catalogue.matches(query, p.name + " " + p.address + " " + String.join(" ", p.types));
    }

    private static double number(String s, String name, double min, double max) {
        double d;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            d = Double.NaN;
        }
        if (!(d >= min && d <= max)) {
            throw new Failure(400, "invalid_request", name + " must be a number from " + min + " to " + max);
        }
        return d;
    }

    /**
     * @return the great-circle distance in metres
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private Reply details(String id) {
        Place p = places.get(id);
        if (p == null) {
            throw new Failure(404, "not_found", "No place " + id);
        }
        Map<String, Object> m = p.toJson();
        if (p.phone != null) {
            m.put("phone", p.phone);
        }
        if (p.website != null) {
            m.put("website", p.website);
        }
        return ok(obj("result", m));
    }
}

/*
 * A replacement for YouTube's video search, written for this project (stubs/server). The real
 * service can't be had; this one answers from a small catalogue file
 * (stubs/server/catalogue/youtube.json) and computes every answer from it. It answers only what
 * the app's YoutubeFragment asks, and serves stand-in thumbnails and watch pages itself.
 */
package com.obnezo.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The YouTube search, served under "/youtube". Its videos come from the catalogue file
 * {@link #CATALOGUE} (key "videos"): each with "id", "title", "channel", "category" ("music" or
 * "video"), "url", "thumbnail_url" and "hq_thumbnail_url". A url without a scheme is relative to
 * this server's root, as the catalogue's are: its watch page and its thumbnails.
 * <ul>
 * <li>{@code GET /youtube/search?category=music|video&q=TEXT&max_results=N}: {@code {"items":
 * [{"id", "title", "channel", "category", "url", "thumbnail_url", "hq_thumbnail_url"}]}}, the
 * catalogue's videos of the category (any without one) whose title or channel holds every word of
 * q (any case; no q: all), in catalogue order, at most N (1-50, default 25).</li>
 * <li>{@code GET /youtube/thumbnails/ID.png} (120x90) and {@code ID-hq.png} (480x360): a PNG of
 * one colour of its own for each video.</li>
 * <li>{@code GET /youtube/watch?v=ID}: a small HTML page naming the video, a stand-in for the
 * watch page a YouTube link opens.</li>
 * </ul>
 * Errors are JSON {"error": code, "error_description": text}: 400 "invalid_request" for a bad
 * parameter, 404 "not_found" for an unknown video or path.
 */
public final class YoutubeServer extends ServerPart {

    public static final String ROOT = "/youtube";
    public static final String CATALOGUE = "youtube.json";
    public static final List<String> CATEGORIES = Arrays.asList("music", "video");

    private static final int MAX_RESULTS = 50;
    private static final int DEFAULT_RESULTS = 25;
    private static final int[] THUMBNAIL_COLOURS = {
            0xC62828, 0xAD1457, 0x6A1B9A, 0x283593, 0x00695C, 0x2E7D32, 0xEF6C00, 0x4E342E
    };

    /** A video of the catalogue. */
    private static final class Video {
        final String id;
        final String title;
        final String channel;
        final String category;
        final String url;
        final String thumbnailUrl;
        final String hqThumbnailUrl;

        Video(Map<String, Object> e) throws IOException {
            id = Catalogue.text(e, "id", true);
            title = Catalogue.text(e, "title", true);
            channel = Catalogue.text(e, "channel", true);
            category = Catalogue.text(e, "category", true);
            if (!CATEGORIES.contains(category)) {
                throw new IOException("Video " + id + ": category must be one of " + CATEGORIES);
            }
            url = Catalogue.text(e, "url", true);
            thumbnailUrl = Catalogue.text(e, "thumbnail_url", true);
            hqThumbnailUrl = Catalogue.text(e, "hq_thumbnail_url", true);
        }
    }

    private final Map<String, Video> videos = new LinkedHashMap<>();

    /**
     * @param catalogueDir the folder of {@link #CATALOGUE}
     * @throws IOException if the catalogue can't be read or has a bad entry
     */
    public YoutubeServer(Path catalogueDir) throws IOException {
        super(ROOT);
        for (Map<String, Object> e : Catalogue.read(catalogueDir, CATALOGUE, "videos")) {
            Video v = new Video(e);
            if (videos.put(v.id, v) != null) {
                throw new IOException("Video " + v.id + " is twice in " + CATALOGUE);
            }
        }
    }

    @Override
    protected Reply serve(Request r) {
        if (r.is("GET", "search")) {
            return search(r);
        }
        if (r.is("GET", "thumbnails", "*")) {
            return thumbnail(r.path.get(1));
        }
        if (r.is("GET", "watch")) {
            return watch(r);
        }
        return error(404, "not_found", "No such endpoint: " + r.method + " " + ROOT + "/" + String.join("/", r.path));
    }

    private Reply search(Request r) {
        String category = r.query.get("category");
        if (category != null && !category.isEmpty() && !CATEGORIES.contains(category)) {
            throw new Failure(400, "invalid_request", "category must be one of " + CATEGORIES);
        }
        int max = DEFAULT_RESULTS;
        String m = r.query.get("max_results");
        if (m != null) {
            try {
                max = Integer.parseInt(m);
            } catch (NumberFormatException e) {
                max = -1;
            }
            if (max < 1 || max > MAX_RESULTS) {
                throw new Failure(400, "invalid_request", "max_results must be 1 to " + MAX_RESULTS);
            }
        }
        String q = r.query.get("q");
        String base = r.baseUrl() + "/";
        List<Map<String, Object>> items = new ArrayList<>();
        for (Video v : videos.values()) {
            if (items.size() == max) {
                break;
            }
            if ((category == null || category.isEmpty() || category.equals(v.category))
                    && Catalogue.matches(q, v.title + " " + v.channel)) {
                items.add(obj("id", v.id, "title", v.title, "channel", v.channel, "category", v.category,
                        "url", resolve(base, v.url), "thumbnail_url", resolve(base, v.thumbnailUrl),
                        "hq_thumbnail_url", resolve(base, v.hqThumbnailUrl)));
            }
        }
        return ok(obj("items", items));
    }

    private static String resolve(String base, String url) {
        return url.contains("://") ? url : base + url;
    }

    private Reply thumbnail(String name) {
        boolean hq = name.endsWith("-hq.png");
        String id = name.endsWith(".png") ? name.substring(0, name.length() - (hq ? 7 : 4)) : null;
        Video v = id == null ? null : videos.get(id);
        if (v == null) {
            throw new Failure(404, "not_found", "No thumbnail " + name);
        }
        // A colour per video, chosen by its id; all dark enough for white text on top.
        int rgb = THUMBNAIL_COLOURS[Math.floorMod(v.id.hashCode(), THUMBNAIL_COLOURS.length)];
        return new Reply(200, "image/png", hq ? Png.solid(480, 360, rgb) : Png.solid(120, 90, rgb));
    }

    private Reply watch(Request r) {
        Video v = videos.get(r.query.get("v"));
        if (v == null) {
            throw new Failure(404, "not_found", "No video " + r.query.get("v"));
        }
        String base = r.baseUrl() + "/";
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(v.title)
                + "</title></head>\n<body><p>A stand-in for the YouTube page of this " + v.category + ".</p>\n"
                + "<h1>" + escape(v.title) + "</h1>\n<p>" + escape(v.channel) + "</p>\n"
                + "<img src=\"" + escape(resolve(base, v.hqThumbnailUrl)) + "\" alt=\"\"></body></html>\n";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

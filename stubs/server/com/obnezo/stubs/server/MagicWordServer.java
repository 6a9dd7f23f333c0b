/*
 * A replacement for the magic-word server, written for this project (stubs/server). The real
 * server can't be had; this one keeps its list of magic words in memory and computes every answer
 * from that list. It answers only the request the app's MWManager (com.obnezo.mw.sdk.app) makes.
 */
package com.obnezo.stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The magic-word server, served under "/mw". It keeps a list of magic words, each a word (or a
 * phrase) with the url a tap on it opens and an id of its own, set with
 * {@link #addMagicWord(String, String)} or from the command line ({@link #applyArgument}).
 * <p>
 * One endpoint: {@code POST /mw/matches} with the JSON body
 * {@code {"message_id": text, "body": text, "latitude": number, "longitude": number}} (also
 * "conversation_id", "user_id", "created_on", which are not used; latitude and longitude are
 * optional, but come together). The answer is
 * {@code {"message_id": text, "matches": [{"start": n, "end": n, "match": text,
 * "magicword": {"id": text, "url": text}}]}}: every whole-word, case-insensitive occurrence of a
 * magic word in the body, as offsets [start, end) into the body (UTF-16 units, as Java and Android
 * strings count), the text as it stands in the body, in body order. Where magic words overlap, the
 * leftmost wins, and of those starting at the same place the longest. The location is checked but
 * does not change the answer: every magic word is known everywhere.
 * <p>
 * Errors are JSON {"error": code, "error_description": text}: 400 "invalid_request" for a bad body,
 * 404 "not_found" for any other path.
 */
public final class MagicWordServer extends ServerPart {

    public static final String ROOT = "/mw";

    /**
     * The prefix of a command line argument that adds a magic word: {@code mw:WORD=URL}.
     */
    public static final String ARGUMENT_PREFIX = "mw:";

    /** A magic word of the list. */
    private static final class MagicWord {
        final String id;
        final String word;
        String url;

        MagicWord(String id, String word, String url) {
            this.id = id;
            this.word = word;
            this.url = url;
        }
    }

    /** The magic words by their lower-case word. */
    private final Map<String, MagicWord> magicWords = new LinkedHashMap<>();
    private int nextId = 1;
    private int requestCount;
    private double[] lastLocation;

    public MagicWordServer() {
        super(ROOT);
    }

    /**
     * Adds a magic word, or gives a known one (compared case-insensitively) a new url; it keeps
     * its id.
     *
     * @param word the word or phrase, surrounding spaces removed
     * @param url  the url a tap on it opens
     * @return the id of the magic word
     * @throws IllegalArgumentException if the word is blank or the url empty
     */
    public synchronized String addMagicWord(String word, String url) {
        String w = word == null ? "" : word.trim();
        if (w.isEmpty()) {
            throw new IllegalArgumentException("The magic word is empty");
        }
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("The url of magic word '" + w + "' is empty");
        }
        String key = w.toLowerCase(Locale.ROOT);
        MagicWord mw = magicWords.get(key);
        if (mw == null) {
            mw = new MagicWord(String.valueOf(nextId++), w, url.trim());
            magicWords.put(key, mw);
        } else {
            mw.url = url.trim();
        }
        return mw.id;
    }

    /**
     * @return how many match requests arrived, refused ones included
     */
    public synchronized int getRequestCount() {
        return requestCount;
    }

    /**
     * @return {latitude, longitude} of the last match request, or null if it had no location
     */
    public synchronized double[] getLastLocation() {
        return lastLocation == null ? null : lastLocation.clone();
    }

    /**
     * Applies one command line argument if it is a magic word argument, {@code mw:WORD=URL} (the
     * word ends at the first '='; the url may hold more). Meant for ReplacementServer.main, which
     * hands every argument here first and treats it as its own if this returns false.
     *
     * @param server the part to add the magic word to
     * @param arg    one command line argument
     * @return true if the argument started with "mw:" and was applied, false if it is not a magic
     * word argument
     * @throws IllegalArgumentException if it starts with "mw:" but is not of the form
     *                                  {@code mw:WORD=URL}
     */
    public static boolean applyArgument(MagicWordServer server, String arg) {
        if (arg == null || !arg.startsWith(ARGUMENT_PREFIX)) {
            return false;
        }
        String rest = arg.substring(ARGUMENT_PREFIX.length());
        int eq = rest.indexOf('=');
        if (eq <= 0 || eq == rest.length() - 1) {
            throw new IllegalArgumentException("Not " + ARGUMENT_PREFIX + "WORD=URL: " + arg);
        }
        server.addMagicWord(rest.substring(0, eq), rest.substring(eq + 1));
        return true;
    }

    @Override
    protected Reply serve(Request r) {
        if (r.is("POST", "matches")) {
            return matches(r);
        }
        return error(404, "not_found", "No such endpoint: " + r.method + " " + ROOT + "/" + String.join("/", r.path));
    }

    private Reply matches(Request r) {
        requestCount++;
        Map<String, Object> b = r.json();
        Object body = b.get("body");
        if (!(body instanceof String)) {
            throw new Failure(400, "invalid_request", "body must be a string");
        }
        Object messageId = b.get("message_id");
        if (messageId != null && !(messageId instanceof String)) {
            throw new Failure(400, "invalid_request", "message_id must be a string");
        }
        lastLocation = location(b);
        return ok(obj("message_id", messageId, "matches", findMatches((String) body)));
    }

    /**
     * @return {latitude, longitude}, or null when the body has neither
     */
    private static double[] location(Map<String, Object> b) {
        Object lat = b.get("latitude");
        Object lng = b.get("longitude");
        if (lat == null && lng == null) {
            return null;
        }
        if (!(lat instanceof Number) || !(lng instanceof Number)) {
            throw new Failure(400, "invalid_request", "latitude and longitude must both be numbers");
        }
        double la = ((Number) lat).doubleValue();
        double lo = ((Number) lng).doubleValue();
        if (la < -90 || la > 90 || lo < -180 || lo > 180) {
            throw new Failure(400, "invalid_request", "No such location: " + la + ", " + lo);
        }
        return new double[] {la, lo};
    }

    /**
     * Every whole-word, case-insensitive occurrence of a magic word in the body, leftmost first;
     * overlaps are resolved for the leftmost, then the longest word.
     */
    synchronized List<Map<String, Object>> findMatches(String body) {
        List<MagicWord> words = new ArrayList<>(magicWords.values());
        words.sort(Comparator.comparingInt((MagicWord mw) -> mw.word.length()).reversed());
        List<Map<String, Object>> matches = new ArrayList<>();
        int i = 0;
        while (i < body.length()) {
            MagicWord found = null;
            if (isWordStart(body, i)) {
                for (MagicWord mw : words) {
                    int end = i + mw.word.length();
                    if (end <= body.length() && body.regionMatches(true, i, mw.word, 0, mw.word.length())
                            && isWordEnd(body, end)) {
                        found = mw;
                        break;
                    }
                }
            }
            if (found == null) {
                i++;
            } else {
                int end = i + found.word.length();
                matches.add(obj("start", i, "end", end, "match", body.substring(i, end),
                        "magicword", obj("id", found.id, "url", found.url)));
                i = end;
            }
        }
        return matches;
    }

    /** No letter or digit right before i. */
    private static boolean isWordStart(String s, int i) {
        return i == 0 || !Character.isLetterOrDigit(s.codePointBefore(i));
    }

    /** No letter or digit at i. */
    private static boolean isWordEnd(String s, int i) {
        return i == s.length() || !Character.isLetterOrDigit(s.codePointAt(i));
    }
}

/*
 * Part of the replacement servers written for this project (stubs/server): reads the catalogue
 * files (stubs/server/catalogue/*.json) that the replacements of outside services answer from.
 */
package com.obnezo.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A catalogue file is one JSON object: an "about" text saying what it is, and one list of entries
 * (JSON objects) under a key of its own. The folder is the system property {@link #PROPERTY}, else
 * {@link #DEFAULT_DIR} relative to the working folder (the project root, as in the tests);
 * stubs/server/run.sh sets the property.
 */
public final class Catalogue {

    public static final String PROPERTY = "obnezo.catalogue";
    public static final String DEFAULT_DIR = "stubs/server/catalogue";

    private Catalogue() {
    }

    /**
     * @return the catalogue folder
     */
    public static Path defaultDir() {
        return Paths.get(System.getProperty(PROPERTY, DEFAULT_DIR));
    }

    /**
     * @param dir  the catalogue folder
     * @param file the file name, e.g. "places.json"
     * @param key  the key of the list of entries
     * @return the entries
     * @throws IOException if the file can't be read or is not such an object
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> read(Path dir, String file, String key) throws IOException {
        Path path = dir.resolve(file);
        if (!Files.isRegularFile(path)) {
            throw new IOException("No catalogue " + path.toAbsolutePath() + " (set -D" + PROPERTY
                    + "=FOLDER, or start in the project root)");
        }
        Object o;
        try {
            o = Json.parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException(path + ": " + e.getMessage(), e);
        }
        if (!(o instanceof Map) || !(((Map<String, Object>) o).get(key) instanceof List)) {
            throw new IOException(path + ": not an object with a list \"" + key + "\"");
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object e : (List<Object>) ((Map<String, Object>) o).get(key)) {
            if (!(e instanceof Map)) {
                throw new IOException(path + ": an entry of \"" + key + "\" is not an object");
            }
            entries.add((Map<String, Object>) e);
        }
        return entries;
    }

    /**
     * @return the entry's non-empty text for the key, or null if absent and optional
     * @throws IOException if required and absent, or not a text
     */
    static String text(Map<String, Object> entry, String key, boolean required) throws IOException {
        Object v = entry.get(key);
        if (v == null && !required) {
            return null;
        }
        if (!(v instanceof String) || ((String) v).trim().isEmpty()) {
            throw new IOException("Catalogue entry " + entry.get("id") + ": \"" + key + "\" must be a text");
        }
        return ((String) v).trim();
    }

    /**
     * @throws IOException if the entry has no number for the key
     */
    static double number(Map<String, Object> entry, String key) throws IOException {
        Object v = entry.get(key);
        if (!(v instanceof Number)) {
            throw new IOException("Catalogue entry " + entry.get("id") + ": \"" + key + "\" must be a number");
        }
        return ((Number) v).doubleValue();
    }

    /**
     * @return true if every word of the query (letters and digits, any case) is part of the text
     */
    static boolean matches(String query, String text) {
        if (query == null) {
            return true;
        }
        String t = text.toLowerCase(java.util.Locale.ROOT);
        for (String word : query.toLowerCase(java.util.Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && !t.contains(word)) {
                return false;
            }
        }
        return true;
    }
}

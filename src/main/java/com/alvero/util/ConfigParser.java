package com.alvero.util;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads "key=value" lines of the profiler's settings files.
 */
public final class ConfigParser {

    /**
     * Puts the key and value around the first '=' into the map, both trimmed; a line without '='
     * or with an empty key is skipped.
     */
    public static void parseEntry(@NotNull Map<String, String> map, @NotNull String line) {
        int index = line.indexOf('=');
        // Testing index > 0 also drops a line that starts with '='. For example, " port = 80 "
        // stores "port" with "80", and a repeated key replaces the earlier value.
        if (index > 0) {
            String key = line.substring(0, index).trim();
            if (!key.isEmpty()) {
                map.put(key, line.substring(index + 1).trim());
            }
        }
    }
}

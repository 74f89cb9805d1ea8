package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * The plugin's build, as the marker file and the logs report it.
 */
public final class Versions {

    @NotNull
    public static String getVersion() {
        // A fixed literal: the same non-null string on every call.
        return "2024.3-b152";
    }
}

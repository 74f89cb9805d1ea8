package com.alvero.util;

import org.jetbrains.annotations.NotNull;

public final class VersionNumbers {

    /**
     * The feature number of a Java version string: "1.8.0_20" gives 8, "17.0.2" gives 17; 0 when
     * it has none.
     */
    public static int parseVersionCode(@NotNull String version) {
        // Drops the leading "1.": "1.8.0_20" becomes "8.0_20".
        String s = version.startsWith("1.") ? version.substring(2) : version;
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        // At most nine digits are parsed, so "1234567890" gives 123456789 without overflow.
        return end == 0 ? 0 : Integer.parseInt(s.substring(0, Math.min(end, 9)));
    }
}

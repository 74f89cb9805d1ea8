package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * Quotes a value for the agent options list, where commas and spaces would split it: a value of
 * letters, digits and ". / - _" only is kept, any other becomes "YJPQUOTED" and the hex of its
 * UTF-8 bytes.
 */
public final class Quoting {

    @NotNull
    public static String quote(@NotNull String value) {
        if (value.matches("[A-Za-z0-9./_-]*")) {
            return value;
        }
        StringBuilder sb = new StringBuilder("YJPQUOTED");
        for (byte b : Strings.toUtf8Bytes(value)) {
            sb.append(Strings.toHexByte(b).toLowerCase());
        }
        return sb.toString();
    }
}

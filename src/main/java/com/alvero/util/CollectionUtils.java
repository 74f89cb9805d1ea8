/*
 * Copies a string collection into a new array that toArray sizes itself.
 */
package com.alvero.util;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class CollectionUtils {

    @NotNull
    public static String[] toStringArray(@NotNull Collection<String> collection) {
        return collection.toArray(new String[0]);
    }
}

/*
 * Static argument checks that throw IllegalArgumentException when a condition fails, so callers
 * can validate input in one line; the private constructor keeps the class from being instantiated.
 */
package com.alvero.util;

public final class Assertions {
    private Assertions() {
    }

    public static void requireNull(Object value) {
        if (value != null) {
            throw new IllegalArgumentException("value should be null");
        }
    }

    public static void requireNonNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    public static void requireNoNullElements(Object[] a) {
        requireNonNull(a);
        // The array itself is checked first, then scanned from the last index down, so the
        // reported index is the highest null slot; an empty array passes.
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] == null) {
                throw new IllegalArgumentException("array contains null at " + i + "; length=" + a.length);
            }
        }
    }

    public static void assertTrue(boolean value) {
        if (!value) {
            throw new IllegalArgumentException("assertion failed");
        }
    }

    public static void assertFalse(boolean value) {
        if (value) {
            throw new IllegalArgumentException("assertion failed");
        }
    }
}
